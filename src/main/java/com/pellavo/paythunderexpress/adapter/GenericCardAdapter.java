/*
 * Builds the spinner rows that show a list of cards, each with an image, its alias and a formatted
 * balance. The selected view and the dropdown rows are drawn by the same getView, so they always
 * look alike. Each row's image is loaded from the card's front-side URL through Glide, with local
 * drawables as fallbacks. The balance text is cleaned, parsed to a float and re-formatted with the
 * currency symbol; any failure in that chain hides the balance instead of stopping the row.
 */
package com.pellavo.paythunderexpress.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.model.GenericCardModel;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CurrencySymbols;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Esta clase define un ArrayAdapter para almacenar los datos
 * de las tarjetas a visualizar en un Spinner.
 *
 */
public class GenericCardAdapter extends ArrayAdapter<GenericCardModel>
{
    /**
     * Esta variable almacena las tarjetas a visualizar.
     */
    ArrayList<GenericCardModel> cards;
    /**
     * Esta variable almacena una referencia a un
     * LayoutInflater para agregar las vistas.
     */
    LayoutInflater inflater;

    /**
     * Esta variable almacena el identificador del archivo de diseño del
     * item de la lista.
     */
    int itemLayout;
    /**
     * Used as the Glide context when row images are loaded.
     */
    Activity activity;
    /**
     * Currency code turned into a symbol by CurrencySymbols for every balance shown.
     */
    String currency;

    /**
     * Este constructor de la clase se encarga de inicializar
     * los datos.
     *
     * @param context         Esta variable almacena referencia al objeto Activity.
     * @param itemLayout      Esta variable almacena el identificador del diseño de
     *                        cada item de la lista.
     * @param textViewResource Esta variable almacena el identificador del recurso
     *                        que se pasa al ArrayAdapter.
     * @param cards           Esta variable almacena las tarjetas a visualizar.
     * @param currency        Esta variable almacena la moneda del saldo.
     */
    public GenericCardAdapter(Activity context, int itemLayout, int textViewResource, ArrayList<GenericCardModel> cards, String currency) {
        // The same list object is handed to ArrayAdapter and kept in cards, so items the base
        // adapter reports and items getView reads are one list.
        super(context, textViewResource, cards);
        this.cards = cards;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemLayout = itemLayout;
        this.currency = currency;
        activity = context;
    }


    /**
     * Esta función permite obtener la vista de un item de la lista.
     *
     * @param position    Esta variable almacena la posición del item a devolver.
     * @param convertView Esta variable almacena el item a devolver.
     * @param parent      Esta variable almacena el padre del item a devolver.
     *
     * @return Devuelve la vista del item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Every call inflates a fresh row from itemLayout, attached to parent only for layout
        // parameters.
        View view = inflater.inflate(itemLayout, parent, false);
        ImageView iconImg = (ImageView) view.findViewById(R.id.icon);
        String image_url = cards.get(position).getFrontCard().getImg();

        // A card with no image URL gets the no_dto drawable at once; otherwise Glide shows
        // cardbackground_world while loading and also when the load fails.
        if (image_url == null)
        {
            iconImg.setImageResource(R.drawable.no_dto);
            AppUtils.logMessage("@@@@@@@@", "image_url: ES NULL");
        }
        else
        {
            AppUtils.logMessage("@@@@@@@@", "image_url: " + image_url);
            Glide.with(activity)
                    .load(image_url)
                    .placeholder(R.drawable.cardbackground_world)
                    .error(R.drawable.cardbackground_world)
                    .into(iconImg);
        }


        TextView n = (TextView) view.findViewById(R.id.alias);
        n.setText(cards.get(position).getAlias());


        TextView planName = (TextView) view.findViewById(R.id.dto);

        // Any Throwable here, including a null balance or a string Float cannot parse, empties the
        // text and hides the view, so the row still renders.
        try {
            // Strips the euro sign, turns a decimal comma into a dot and removes non-breaking
            // spaces, e.g. "12,50 €" becomes "12.50" and parses to 12.5; a value that still holds
            // two dots after the swap fails to parse.
            String amount = cards.get(position).getSaldoMon().replace("€", "").trim().replace(",", ".").trim().replaceAll("\u00a0","");
            float amountFloat = Float.parseFloat(amount);
            String amountFormated = formatAmount(amountFloat) + " " + CurrencySymbols.currencySymbol(currency);

            planName.setText("" + amountFormated);

            planName.setVisibility(View.VISIBLE);
        }
        catch (Throwable ex)
        {
            AppUtils.logMessage("#### Error", " " + ex.getMessage());
            planName.setText("");
            planName.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Delegates to getView so dropdown entries match the closed spinner's view.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return getView(position, convertView, parent);
    }

    /**
     * Always two decimals with grouping and a leading zero, using the default locale's symbols,
     * e.g. 1234.5 becomes "1,234.50" in an English locale.
     */
    private String formatAmount(Float amount) {
        String amountF = new DecimalFormat("#,###,##0.00").format(amount);
        return amountF;
    }

}
