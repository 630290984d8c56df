/*
 * Draws the back face of a card from the GenericCardModel stored in the fragment arguments.
 * onCreateView inflates the layout, starts the background image load and registers a one-shot
 * layout listener. After the first layout, measureCard fixes the drawing area and renderCardData
 * walks the back card's parameter list. Each parameter goes by type to addTextView, addImage or
 * addCodeImage, which place the new view either at a percentage position on the card layout or in
 * a centered stack. The positioning helpers read the geometry fields, so those are meaningful only
 * after measureCard has run.
 */
package com.pellavo.paythunderexpress.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.model.CardParameter;
import com.pellavo.paythunderexpress.model.GenericCardModel;
import com.pellavo.paythunderexpress.util.BarcodeGenerator;
import com.pellavo.paythunderexpress.util.QrCodeGenerator;

public class CardBackFragment extends Fragment {

    private GenericCardModel cardModel;
    private RelativeLayout backLayout;
    private LinearLayout containerLayout;
    private ImageView cardImage;
    private LinearLayout topLayout;
    /**
     * Geometry in pixels set by measureCard: originX/originY are the top-left corner, right/bottom
     * the far edges, and spanX/spanY the width and height that percentage coordinates scale
     * against. Before measurement every value is zero, so any converted position is (0, 0).
     */
    private Float originX = 0f;
    private Float right = 0f;
    private Float originY = 0f;
    private Float bottom = 0f;
    private Float spanX = 0f;
    private Float spanY = 0f;
    private Context context = null;

    /**
     * The model travels in the arguments bundle under "TARJETA" rather than in a field, so it
     * survives when the framework re-creates the fragment through its no-argument constructor;
     * onCreateView reads it back with the same key.
     */
    public static CardBackFragment newInstance(GenericCardModel cardModel) {
        CardBackFragment fragment = new CardBackFragment();
        Bundle args = new Bundle();
        args.putSerializable("TARJETA", cardModel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        context = this.getActivity();
        View rootView = inflater.inflate(R.layout.fragment_card_back, container, false);
        // Assumes the fragment was built by newInstance; without arguments getArguments() returns
        // null.
        cardModel = (GenericCardModel) getArguments().getSerializable("TARJETA");
        backLayout = (RelativeLayout) rootView.findViewById(R.id.back_tarjeta);
        containerLayout = (LinearLayout) rootView.findViewById(R.id.card_container);
        cardImage = (ImageView) rootView.findViewById(R.id.imagen_tarjeta);
        topLayout = (LinearLayout) rootView.findViewById(R.id.top);

        loadBackground();

        observeLayout();

        return rootView;
    }

    private void loadBackground() {
        // Loads the back image reference into the card image, center-cropped; the same bundled
        // drawable shows while loading and stays if the load fails.
        Glide
                .with(context)
                .load(cardModel.getBackCard().getImg())
                .centerCrop()
                .error(context.getResources().getDrawable(R.drawable.tarjetauser))
                .placeholder(context.getResources().getDrawable(R.drawable.tarjetauser))

                .into(cardImage);

    }

    /**
     * Waits for the first global layout pass, when backLayout has its real position and size;
     * before that its width and height read as 0.
     */
    private void observeLayout() {
        ViewTreeObserver vto = backLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                measureCard();
                renderCardData();

                // The listener removes itself because adding the parameter views triggers more
                // layout passes, and each pass would otherwise measure again and add every view a
                // second time.
                backLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            }
        });
    }

    /**
     * Example with originX 0 and spanX 980: x = 50 gives 0 + 980 / 100 * 50 = 490. The division is
     * in float, so x = 1 gives 9.8 rather than 0.
     */
    private Float toPixelX(int x) {
        return originX + (spanX / 100 * x);
    }

    private Float toPixelY(int y) {
        return originY + (spanY / 100 * y);
    }

    /**
     * A 1000 × 600 layout at (0, 0) gives originX 0, right 980, originY -10, bottom 540, so spanX
     * 980 and spanY 550. A coordinate of 100 therefore lands on right/bottom, not on the layout
     * edge.
     */
    private void measureCard() {
        originX = backLayout.getX();
        right = originX + backLayout.getWidth() - 20;
        originY = backLayout.getY() - 10;
        bottom = originY + backLayout.getHeight() - 50;
        spanX = right - originX;
        spanY = bottom - originY;
    }

    /**
     * Items are drawn in list order. A NullPointerException from any item, such as a null list, a
     * null type (a switch on a null String throws) or a null text value, ends the loop at that
     * item; views already added stay and the remaining items are skipped.
     */
    private void renderCardData() {

        try {
            for (CardParameter cp : cardModel.getBackCard().getCardData()) {


                switch (cp.getType()) {
                    case "text":
                        addTextView(cp);
                        break;
                    case "img":
                        addImage(cp);
                        break;
                    case "qr":
                        addCodeImage(cp);
                        break;
                    case "barcode":
                        addCodeImage(cp);
                        break;
                    // The combined types draw the code, then a companion text with the same name,
                    // value and coordinates, in opaque black on a fully transparent background at
                    // size 2 (Large). With explicit coordinates both views share one top-left
                    // pixel; with -1 the code goes to topLayout and the text goes to
                    // containerLayout.
                    case "qr/text":
                        addCodeImage(cp);

                        CardParameter textParam = new CardParameter();
                        textParam.setBgcolor("#00FFFFFF");
                        textParam.setFgcolor("#FF000000");
                        textParam.setName(cp.getName());
                        textParam.setType("text");
                        textParam.setValue(cp.getValue());
                        textParam.setSize(2);
                        textParam.setX(cp.getX());
                        textParam.setY(cp.getY());
                        addTextView(textParam);
                        break;
                    case "barcode/text":
                        addCodeImage(cp);

                        CardParameter ParametrosCodebar = new CardParameter();
                        ParametrosCodebar.setBgcolor("#00FFFFFF");
                        ParametrosCodebar.setFgcolor("#FF000000");
                        ParametrosCodebar.setName(cp.getName());
                        ParametrosCodebar.setType("text");
                        ParametrosCodebar.setValue(cp.getValue());
                        ParametrosCodebar.setSize(2);
                        ParametrosCodebar.setX(cp.getX());
                        ParametrosCodebar.setY(cp.getY());
                        addTextView(ParametrosCodebar);

                        break;
                    default:
                        Log.e("###### WRONG TYPE: ", cp.getType());
                        break;
                }
            }
        } catch (NullPointerException npe) {
            Log.e("NullPointerException", "---");
        }
    }


    private void addTextView(CardParameter cp) {

        TextView codeTextView = new TextView(context);

        // The text is always uppercased; a null value throws here and ends renderCardData's loop.
        codeTextView.setText(cp.getValue().toUpperCase());                                    //TextSize
        // Size 0 maps to Small, 1 to Medium and 2 to Large, and any other number falls back to
        // Medium. The appearance is applied before the typeface and color calls because a text
        // appearance style can set both, and the later calls must override it.
        switch (cp.getSize()) {
            case 0:
                codeTextView.setTextAppearance(context, android.R.style.TextAppearance_Small);
                break;
            case 1:
                codeTextView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                break;
            case 2:
                codeTextView.setTextAppearance(context, android.R.style.TextAppearance_Large);
                break;
            default:
                codeTextView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                break;
        }


        String fontPath = context.getString(R.string.font_path);
        Typeface GTWALSHEIM_ROMAN = Typeface.createFromAsset(context.getAssets(), fontPath);
        codeTextView.setTypeface(GTWALSHEIM_ROMAN);


        // A color string that is missing or cannot be parsed falls back to black text and, below,
        // a white background, so a bad color never drops the text.
        try {                                                                             //ForegroundColor
            codeTextView.setTextColor(Color.parseColor(cp.getFgcolor()));
        } catch (Exception e) {
            codeTextView.setTextColor(Color.BLACK);

        }
        try {                                                                             //BackgroundColor
            codeTextView.setBackgroundColor(Color.parseColor(cp.getBgcolor()));
        } catch (Exception e) {
            codeTextView.setBackgroundColor(Color.WHITE);

        }

        // A -1 in either coordinate selects centered mode: the text spans the width inside a
        // vertical wrapper with 10 px of top padding and is stacked in containerLayout. Otherwise
        // both percentages are converted to pixels and the view is placed on backLayout.
        if (cp.getX() == -1 || cp.getY() == -1) {
            //LAYOUT CENTRADO

            LinearLayout textViewContainer = new LinearLayout(context);
            textViewContainer.setOrientation(LinearLayout.VERTICAL);
            textViewContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            codeTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            codeTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            textViewContainer.addView(codeTextView);

            textViewContainer.setPadding(0, 10, 0, 0);

            containerLayout.addView(textViewContainer);

        } else {

            codeTextView.setX(toPixelX(cp.getX()));
            codeTextView.setY(toPixelY(cp.getY()));

            backLayout.addView(codeTextView);
        }

    }

    /**
     * Every exception raised in this method, including one from a generator, is logged and skips
     * only this item, so renderCardData's loop continues. Colors default to black on white and
     * keep that default when a string fails to parse.
     */
    private void addCodeImage(CardParameter cp) {

        try {
            int foreground = Color.BLACK;                                       //Default FGColor


            if (cp.getFgcolor() != null && cp.getFgcolor().trim() != "") {
                try {
                    foreground = Color.parseColor(cp.getFgcolor());
                } catch (Exception ex) {
                    Log.e("### Error: ", ex.getMessage());
                }
            }

            int background = Color.WHITE;                                       //Default BGColor


            if (cp.getBgcolor() != null && cp.getBgcolor().trim() != "") {
                try {
                    background = Color.parseColor(cp.getBgcolor());
                } catch (Exception ex) {
                    Log.e("### Error: ", ex.getMessage());
                    background = Color.WHITE;
                }
            }

            Bitmap bitmapQRCode = null;

            // Both QR types and both barcode types encode the raw value at the parameter's width
            // and height. A type that matches neither branch leaves the bitmap null, and nothing
            // is added.
            if (cp.getType().equals("qr") || cp.getType().equals("qr/text")) {                                          //---QR--

                QrCodeGenerator qrgEncoder = new QrCodeGenerator();

                bitmapQRCode = qrgEncoder.encodeAsBitmap(cp.getValue(), cp.getWidth(), cp.getHeight(), foreground, background);

            }

            if (cp.getType().equals("barcode") || cp.getType().equals("barcode/text")) {                               //---CODEBAR--

                BarcodeGenerator bgBarcode = new BarcodeGenerator();

                bitmapQRCode = bgBarcode.encodeAsBitmap(cp.getValue(), cp.getWidth(), cp.getHeight(), foreground, background);

            }

            if (bitmapQRCode != null) {

                ImageView imgQRCode = new ImageView(context);

                imgQRCode.setImageBitmap(bitmapQRCode);

                // Centered code images go into topLayout, while centered text and images go into
                // containerLayout; positioned code images go on backLayout.
                if (cp.getX() == -1 || cp.getY() == -1) {
                    //LAYOUT CENTRADO

                    Log.e("#####", "Inserto fuera:" + cp.getName());

                    LinearLayout linearLayout = new LinearLayout(context);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    imgQRCode.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    linearLayout.addView(imgQRCode);
                    linearLayout.setPadding(0, 10, 0, 0);
                    topLayout.addView(linearLayout);


                } else {
                    imgQRCode.setX(toPixelX(cp.getX()));
                    imgQRCode.setY(toPixelY(cp.getY()));

                    backLayout.addView(imgQRCode);
                }
            }
        } catch (Exception ex) {
            Log.e("### Error: ", ex.getMessage());
        }

    }

    /**
     * Glide loads the value as the image source, center-cropped and resized to the parameter's
     * width and height. The view is attached at once and shows the image when loading finishes.
     * Placement follows the same -1 rule as text, and any error is logged while the item is
     * skipped.
     */
    private void addImage(CardParameter cp) {

        try {
            ImageView imgCustom = new ImageView(context);
            Glide
                    .with(context)
                    .load(cp.getValue())
                    .centerCrop()
                    .override(cp.getWidth(), cp.getHeight())
                    .into(imgCustom);

            if (cp.getX() == -1 || cp.getY() == -1) {              //LAYOUT CENTRADO

                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                imgCustom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


                linearLayout.addView(imgCustom);
                linearLayout.setPadding(0, 10, 0, 0);
                containerLayout.addView(linearLayout);


            } else {                                                //LAYOUT Personalizado segun parametros
                imgCustom.setX(toPixelX(cp.getX()));
                imgCustom.setY(toPixelY(cp.getY()));
                backLayout.addView(imgCustom);                      //agrego el view a la vista
            }

        } catch (Exception ex) {
            Log.e("### Error: ", ex.getMessage());
        }

    }

}
