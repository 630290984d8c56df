/*
 * Draws the front face of a card from the GenericCardModel in the fragment arguments, and can
 * replace text values with ones fetched over HTTP. onCreateView reads two stored preference
 * values, starts the background load and registers a one-shot layout listener. After the first
 * layout, measureCard fixes the drawing area and renderCardData sends each front parameter by type
 * to addTextView, addImage or addCodeImage. When a parameter has a value URL, fetchValueFromUrl
 * posts a JSON body through a Retrofit adapter, and a non-null result replaces the static text.
 */
package com.pellavo.paythunderexpress.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.model.CardParameter;
import com.pellavo.paythunderexpress.model.GenericCardModel;
import com.pellavo.paythunderexpress.model.responses.ValueURLResponse;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.BarcodeGenerator;
import com.pellavo.paythunderexpress.util.QrCodeGenerator;
import com.squareup.okhttp.OkHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class CardFrontFragment extends Fragment {

    private RelativeLayout frontLayout;
    private LinearLayout containerLayout;
    private ImageView cardImage;
    private LinearLayout topLayout;
    private SharedPreferences preferences;
    private String email;
    private String terminalId;
    private Float originX = 0f;
    private Float right = 0f;
    private Float originY = 0f;
    private Float bottom = 0f;
    private Float spanX = 0f;
    private Float spanY = 0f;
    private GenericCardModel cardModel;
    private Context context = null;

    /**
     * A public no-argument constructor lets the framework re-create the fragment. The model
     * arrives only through the arguments that newInstance sets, and the preference fields are
     * filled later in onCreateView.
     */
    public CardFrontFragment() {
        this.preferences = null;
        this.email = null;
        this.terminalId = null;
    }

    public static CardFrontFragment newInstance(GenericCardModel cardModel) {
        CardFrontFragment fragment = new CardFrontFragment();
        Bundle args = new Bundle();
        args.putSerializable("TARJETA", cardModel);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = this.getActivity();
        // Reads "terminal_id" and "email" from the app-private "preferences" store; a missing key
        // yields an empty string rather than null.
        this.preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        this.terminalId = preferences.getString("terminal_id", "");
        this.email = preferences.getString("email", "");

        View rootView = inflater.inflate(R.layout.fragment_card_front, container, false);
        // Read back under the same "TARJETA" key that newInstance used; arguments must be present.
        cardModel = (GenericCardModel) getArguments().getSerializable("TARJETA");
        frontLayout = (RelativeLayout) rootView.findViewById(R.id.front_tarjeta);
        containerLayout = (LinearLayout) rootView.findViewById(R.id.card_container);
        cardImage = (ImageView) rootView.findViewById(R.id.imagen_tarjeta);
        topLayout = (LinearLayout) rootView.findViewById(R.id.top);


        loadBackground();

        observeLayout();

        return rootView;
    }

    /**
     * Loads the front image reference center-cropped, with a bundled drawable as both placeholder
     * and error image. An exception raised while building the request is logged instead of
     * aborting onCreateView.
     */
    private void loadBackground() {
        try {
            Glide
                    .with(context)
                    .load(cardModel.getFrontCard().getImg())
                    .centerCrop()
                    .error(context.getResources().getDrawable(R.drawable.cardbackground_world))
                    .placeholder(context.getResources().getDrawable(R.drawable.cardbackground_world))
                    .into(cardImage);
        } catch (Exception ex) {
            Log.e("### setBackground: ", ex.getMessage());
        }
    }

    /**
     * Rendering waits for the first global layout so that frontLayout has its real size. The
     * listener then removes itself, so the views it adds, which cause further layouts, are created
     * only once.
     */
    private void observeLayout() {
        ViewTreeObserver vto = frontLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                measureCard();
                renderCardData();

                frontLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Percentages map into the measured area; for example, with originY -10 and spanY 550, y = 20
     * gives -10 + 5.5 * 20 = 100.
     */
    private Float toPixelX(int x) {
        return originX + (spanX / 100 * x);
    }

    private Float toPixelY(int y) {
        return originY + (spanY / 100 * y);
    }

    /**
     * The drawing area is inset from the layout bounds: a 1000 × 600 layout at (0, 0) gives
     * originX 0, spanX 980, originY -10 and spanY 550.
     */
    private void measureCard() {
        originX = frontLayout.getX();
        right = originX + frontLayout.getWidth() - 20;
        originY = frontLayout.getY() - 10;
        bottom = originY + frontLayout.getHeight() - 50;
        spanX = right - originX;
        spanY = bottom - originY;

    }

    /**
     * Items are handled in list order. A NullPointerException from any item, for example a null
     * type or a null list, stops the remaining items while keeping what is already drawn.
     */
    private void renderCardData() {

        try {

            // One JSON object serves as the request body for every lookup in this pass. Nothing is
            // ever put into it, so each request posts "{}".
            JSONObject postdata = new JSONObject();
            for (CardParameter cp : cardModel.getFrontCard().getCardData()) {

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
                    case "qr/text":
                        addCodeImage(cp);

                        // The companion text under a code uses the fetched value when the
                        // parameter has a value URL and the lookup returns non-null; otherwise it
                        // uses the static value. The code image itself encodes only the static
                        // value. The text is drawn in opaque black on a transparent background at
                        // size 2, at the code's coordinates.
                        CardParameter qrParam = new CardParameter();
                        qrParam.setBgcolor("#00FFFFFF");
                        qrParam.setFgcolor("#FF000000");
                        qrParam.setName(cp.getName());
                        qrParam.setType("text");

                        if (cp.getValueURL() != null) {

                            String responseVal = fetchValueFromUrl(postdata, cp.getValueURL());

                            if (responseVal != null) {
                                qrParam.setValue(responseVal);
                            }else{
                                qrParam.setValue(cp.getValue());
                            }
                        } else {
                            qrParam.setValue(cp.getValue());
                        }
                        qrParam.setSize(2);
                        qrParam.setX(cp.getX());
                        qrParam.setY(cp.getY());
                        addTextView(qrParam);
                        break;
                    case "barcode/text":
                        addCodeImage(cp);

                        CardParameter ParametrosCodebar = new CardParameter();
                        ParametrosCodebar.setBgcolor("#00FFFFFF");
                        ParametrosCodebar.setFgcolor("#FF000000");
                        ParametrosCodebar.setName(cp.getName());
                        ParametrosCodebar.setType("text");

                        if (cp.getValueURL() != null) {

                            String responseVal = fetchValueFromUrl(postdata, cp.getValueURL());

                            if (responseVal != null) {
                                ParametrosCodebar.setValue(responseVal);
                            }else{
                                ParametrosCodebar.setValue(cp.getValue());
                            }

                        } else {
                            ParametrosCodebar.setValue(cp.getValue());
                        }

                        ParametrosCodebar.setSize(2);
                        ParametrosCodebar.setX(cp.getX());
                        ParametrosCodebar.setY(cp.getY());
                        addTextView(ParametrosCodebar);

                        break;
                    default:
                        // Unknown types are only logged, so the loop goes on to the next item.
                        Log.e("###### WRONG TYPE: ", cp.getType());
                        break;
                }

            }
        } catch (NullPointerException npe) {
            Log.e("NullPointerException", "---");
        }
    }

    /**
     * Splits the URL at its last '/': for "a/b/value", the adapter base is "a/b" and "value" is
     * the path passed to createValueRequest. A URL with no '/' makes the base substring throw
     * StringIndexOutOfBoundsException, which this method does not catch.
     */
    String fetchValueFromUrl(JSONObject postdata, String URL) {

        // A one-element array is used because the anonymous callback cannot assign to a local
        // variable. The callback writes into slot 0, and the method returns whatever that slot
        // holds when execution reaches the return.
        final String[] responseTemp = new String[1];

        String endpoint = URL.substring(URL.lastIndexOf("/") + 1, URL.length());

        String URL_BASE = URL.substring(0, URL.lastIndexOf("/"));

        TypedByteArray body = null;

        OkHttpClient client = new OkHttpClient();
        // Each call builds a new client and adapter, with read and connect timeouts of 20 seconds.
        client.setReadTimeout(20, TimeUnit.SECONDS);
        client.setConnectTimeout(20, TimeUnit.SECONDS);

        try {
            // The body is the JSON text encoded as UTF-8. An UnsupportedEncodingException is only
            // printed and leaves the slot null.
            body = new TypedByteArray("application/json", postdata.toString().getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(URL_BASE)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(client))
                    .setLogLevel(RestAdapter.LogLevel.NONE).build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);

            // success casts the body to ValueURLResponse, and onValueResponse keeps getClave()
            // only when getR() equals "OK" and the value is non-null. Every other outcome,
            // including failure, stores null, so callers fall back to the static value.
            apiService.createValueRequest(endpoint, body, new Callback() {
                        @Override
                        public void success(Object o, Response response) {

                            onValueResponse((ValueURLResponse) o, response);

                        }

                        private void onValueResponse(ValueURLResponse dataResponse, Response response) {

                            if (dataResponse.getR().equals("OK")) {
                                if (dataResponse.getClave() != null) {
                                    responseTemp[0] = dataResponse.getClave();
                                } else {
                                    responseTemp[0] = null;
                                }
                            } else {
                                responseTemp[0] = null;
                            }

                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            responseTemp[0] = null;
                        }
                    }

            );

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return responseTemp[0];
    }


    private void addTextView(CardParameter cp) {

        TextView codeTextView = new TextView(context);

        // A non-null fetched result replaces the static value. Either way the shown text is
        // uppercased, and a null static value on the fallback path throws.
        JSONObject postdata = new JSONObject();
        if (cp.getValueURL() != null) {

            String responseVal = fetchValueFromUrl(postdata, cp.getValueURL());

            if (responseVal != null) {
                codeTextView.setText(responseVal.toUpperCase());
            } else {
                codeTextView.setText(cp.getValue().toUpperCase());
            }
        } else {
            codeTextView.setText(cp.getValue().toUpperCase());
        }
                                                                                        //TextSize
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


        // The typeface is created from the asset path named by a string resource, once for each
        // text view.
        String fontPath = context.getString(R.string.font_path);
        Typeface GTWALSHEIM_ROMAN = Typeface.createFromAsset(context.getAssets(), fontPath);
        codeTextView.setTypeface(GTWALSHEIM_ROMAN);


        // A missing or unparsable color falls back to black text on a white background.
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


        // A -1 in either coordinate stacks the text, centered and full width, in a padded wrapper
        // inside containerLayout. Otherwise the text is placed on frontLayout at the converted
        // pixel position.
        if (cp.getX() == -1 || cp.getY() == -1) {                                           //LAYOUT CENTRADO

            LinearLayout textViewContainer = new LinearLayout(context);
            textViewContainer.setOrientation(LinearLayout.VERTICAL);
            textViewContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            codeTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            codeTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            textViewContainer.addView(codeTextView);

            textViewContainer.setPadding(0, 10, 0, 0);

            containerLayout.addView(textViewContainer);

        } else {                                //LAYOUT Personalizado segun parametros
            codeTextView.setX(toPixelX(cp.getX()));
            codeTextView.setY(toPixelY(cp.getY()));

            frontLayout.addView(codeTextView);
        }

    }

    /**
     * All exceptions are caught and logged here, so a failed code skips only this item. Colors
     * default to black on white and keep that default when a string fails to parse.
     */
    private void addCodeImage(CardParameter cp) {

        try {
            int foreground = Color.BLACK;
            if (cp.getFgcolor() != null && cp.getFgcolor().trim() != "") {
                try {
                    foreground = Color.parseColor(cp.getFgcolor());
                } catch (Exception ex) {
                    Log.e("### Error: ", ex.getMessage());
                }
            }

            int background = Color.WHITE;
            if (cp.getBgcolor() != null && cp.getBgcolor().trim() != "") {
                try {
                    background = Color.parseColor(cp.getBgcolor());
                } catch (Exception ex) {
                    Log.e("### Error: ", ex.getMessage());
                    background = Color.WHITE;
                }
            }

            Bitmap bitmapQRCode = null;

            if (cp.getType().equals("qr") || cp.getType().equals("qr/text")) { //---QR--

                QrCodeGenerator qrgEncoder = new QrCodeGenerator();

                bitmapQRCode = qrgEncoder.encodeAsBitmap(cp.getValue(), cp.getWidth(), cp.getHeight(), foreground, background);

            }

            if (cp.getType().equals("barcode") || cp.getType().equals("barcode/text")) { //---CODEBAR--

                // The subtype is compared after uppercasing, so "ean13" selects EAN-13 and
                // "code39" selects Code 39. Any other subtype, or none, uses the generator
                // overload that takes no format.
                if (cp.getSubtype() != null) { //Me valido que venga un subtipo de barcode


                    String s = cp.getSubtype().toUpperCase();

                    AppUtils.logMessage("##### SUBTYPE", s);

                    switch (s) {
                        case "EAN13":
                            AppUtils.logMessage("##### EN", " --EAN13--");
                            bitmapQRCode = (new BarcodeGenerator()).encodeAsBitmap(cp.getValue(), cp.getWidth(), cp.getHeight(), foreground, background, (com.google.zxing.BarcodeFormat.EAN_13));
                            break;
                        case "CODE39":
                            AppUtils.logMessage("##### EN", " --CODE39--");
                            bitmapQRCode = (new BarcodeGenerator()).encodeAsBitmap(cp.getValue(), cp.getWidth(), cp.getHeight(), foreground, background, (com.google.zxing.BarcodeFormat.CODE_39));
                            break;

                        default:
                            AppUtils.logMessage("##### EN", " --default--");
                            bitmapQRCode = (new BarcodeGenerator()).encodeAsBitmap(cp.getValue(), cp.getWidth(), cp.getHeight(), foreground, background);
                            break;

                    }

                } else {
                    AppUtils.logMessage("##### SUBTYPE", " --NULL--");
                    bitmapQRCode = (new BarcodeGenerator()).encodeAsBitmap(cp.getValue(), cp.getWidth(), cp.getHeight(), foreground, background);
                }


            }

            // A type that matched neither branch leaves the bitmap null, and nothing is added.
            if (bitmapQRCode != null) {

                ImageView imgQRCode = new ImageView(context);

                imgQRCode.setImageBitmap(bitmapQRCode);

                // Centered code images go into topLayout, unlike centered text and images, which
                // use containerLayout; positioned ones go on frontLayout.
                if (cp.getX() == -1 || cp.getY() == -1) {  //LAYOUT CENTRADO

                    LinearLayout linearLayout = new LinearLayout(context);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    imgQRCode.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    linearLayout.addView(imgQRCode);
                    linearLayout.setPadding(0, 10, 0, 0);
                    topLayout.addView(linearLayout);

                } else {                    //LAYOUT Personalizado segun parametros
                    imgQRCode.setX(toPixelX(cp.getX()));
                    imgQRCode.setY(toPixelY(cp.getY()));

                    frontLayout.addView(imgQRCode);
                }
            }
        } catch (Exception ex) {
            Log.e("### Error: ", ex.getMessage());
        }

    }

    /**
     * Glide loads the value as the image source into a new view, center-cropped and sized to the
     * parameter's width and height. The view is attached at once and fills in when loading
     * finishes, and errors are logged while the item is skipped.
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

            if (cp.getX() == -1 || cp.getY() == -1) {          //LAYOUT CENTRADO

                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                imgCustom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                linearLayout.addView(imgCustom);
                linearLayout.setPadding(0, 10, 0, 0);
                containerLayout.addView(linearLayout);

            } else {                            //LAYOUT Personalizado segun parametros
                imgCustom.setX(toPixelX(cp.getX()));
                imgCustom.setY(toPixelY(cp.getY()));

                frontLayout.addView(imgCustom);
            }

        } catch (Exception ex) {
            Log.e("### Error: ", ex.getMessage());
        }
    }

}
