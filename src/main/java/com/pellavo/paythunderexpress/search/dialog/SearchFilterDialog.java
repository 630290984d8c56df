/*
 * Shows a search-filter dialog and reports the result to a SearchFilterListener, tagging every
 * callback with the caller's what code. The category spinner drives the icon and the subcategory
 * spinner, whose adapter and listener are rebuilt on each category change. Accept builds a
 * SearchModel from the filled-in fields and passes it to onSearch. The cancel button and a system
 * cancel go to two separate callbacks, and each path dismisses the dialog before calling the
 * listener.
 */
package com.pellavo.paythunderexpress.search.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.model.SearchModel;
import com.pellavo.paythunderexpress.search.listener.SearchFilterListener;
import com.pellavo.paythunderexpress.util.AppUtils;

public abstract class SearchFilterDialog {

    /**
     * Nothing is kept between calls, since each call builds a new dialog. The cancelable flag
     * decides whether back or an outside touch can cancel it.
     */
    public static void showFilterDialog(final Context context, final SearchFilterListener listener, final int what, String title, String message, boolean cancelable)
    {
        final AppCompatDialog dialog = new AppCompatDialog(context);
        dialog.setContentView(R.layout.custom_message_two_buttons_edittext);
        // Replaces the default window background with a transparent one, so only what the layout
        // itself draws is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(cancelable);

        TextView dtitle = (TextView) dialog.findViewById(R.id.titulo_dialog);
        dtitle.setText(title);
        TextView cuerpo = (TextView) dialog.findViewById(R.id.texto_dialog);
        cuerpo.setText(message);
        cuerpo.setMovementMethod(new ScrollingMovementMethod()); //Asignarle el scroll

        final EditText editComercio = (EditText)dialog.findViewById(R.id.editComercio);
        final EditText editRango = (EditText)dialog.findViewById(R.id.editRango);
        final ImageView iv_categoria = (ImageView)dialog.findViewById(R.id.iv_categoria);
        final Spinner spinner1 = (Spinner) dialog.findViewById(R.id.spinner_categoria);
        final Spinner spinner2 = (Spinner) dialog.findViewById(R.id.spinner_subcategoria);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                R.array.categorias, R.layout.my_simple_spinner_item);
// Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
        spinner1.setAdapter(adapter);
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    // Both lookups return -1 when a category has no icon or no subcategory array.
                    // INVISIBLE, rather than GONE, keeps the hidden views' space in the layout.
                    int arrayID = AppUtils.getCategoryArrayRes(i);
                    int iconID = AppUtils.getCategoryIconRes(i);

                    if (iconID!=-1) {
                        iv_categoria.setImageDrawable(context.getResources().getDrawable(iconID));
                        iv_categoria.setVisibility(View.VISIBLE);
                    }
                    else iv_categoria.setVisibility(View.INVISIBLE);

                    if (arrayID > -1){
                        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(context,
                                arrayID, R.layout.my_simple_spinner_item);
// Specify the layout to use when the list of choices appears
                        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner2.setAdapter(adapter2);
                        // Replaced on every category selection, and it reads the current category
                        // from spinner1 each time it fires.
                        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                int position1 = spinner1.getSelectedItemPosition();
                                int iconId2 = AppUtils.getCategoryIconRes(position1);
                                // Category position 0 keeps the category's own icon. Any other
                                // position uses the subcategory icon; for example, category 2 with
                                // subcategory 1 calls getSubcategoryIconRes(2, 1).
                                if (position1 > 0)
                                    iconId2 = AppUtils.getSubcategoryIconRes(position1, i);

                                if (iconId2!=-1){
                                    iv_categoria.setImageDrawable(context.getResources().getDrawable(iconId2));
                                    iv_categoria.setVisibility(View.VISIBLE);
                                }
                                else iv_categoria.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                                spinner2.setVisibility(View.INVISIBLE);
                            }
                        });

                        // A single-entry list offers only position 0, which the accept button
                        // ignores, so such a list is hidden.
                        if (adapter2.getCount() > 1)
                            spinner2.setVisibility(View.VISIBLE);
                        else
                            spinner2.setVisibility(View.INVISIBLE);
                    }
                    else spinner2.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                spinner2.setVisibility(View.INVISIBLE);
            }
        });

        Button btnAceptar = (Button) dialog.findViewById(R.id.aceptar_dialog);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchModel sm = new SearchModel();
                String comercio = editComercio.getText().toString().trim();
                if (!TextUtils.isEmpty(comercio))
                    sm.setCommerce_name(comercio);
                // Position 0 of either spinner means no filter, and that field is left unset.
                // Otherwise the position itself is sent as the id, so the third entry sends
                // category 2.
                if (spinner1.getSelectedItemPosition() > 0)
                    sm.setCategory_id(spinner1.getSelectedItemPosition());
                if (spinner2.getSelectedItemPosition() > 0)
                    sm.setSubcategory_id(spinner2.getSelectedItemPosition());
                // A blank or unparsable range falls back to 5000. For example, "  " trims to "" and
                // gives 5000, while "750" gives 750.
                String meters = editRango.getText().toString().trim();
                if (!TextUtils.isEmpty(meters) && !meters.equals("")) {
                    try {
                        sm.setMeters(Integer.valueOf(meters));
                    } catch (NumberFormatException e) {
                        sm.setMeters(5000);
                    }
                }
                else
                    sm.setMeters(5000);
                dialog.dismiss();
                listener.onSearch(what, sm);
            }
        });

        Button btnCancelar = (Button) dialog.findViewById(R.id.cancelar_dialog);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.respButtonCancel(what);
            }
        });

        // Fires on back press or an outside touch when cancelable. The cancel button calls
        // dismiss, not cancel, so one close never triggers both callbacks.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog.dismiss();
                listener.respOnCancelListener(what);
            }
        });
        dialog.show();
    }
}
