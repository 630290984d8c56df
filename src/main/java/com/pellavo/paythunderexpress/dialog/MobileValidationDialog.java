/*
 * Shows a custom dialog that asks the user to confirm a phone number and a country code before
 * validation, and keeps an application-wide cards-loaded flag in step with it. The flag is set
 * true just before the dialog opens and set false on Skip or cancel, so it stays true only after
 * OK or while the dialog is still open. OK sends the typed number and the selected spinner text to
 * the listener, but only when the network is available; otherwise the dialog stays open and a
 * toast is shown.
 */
package com.pellavo.paythunderexpress.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatDialog;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellavo.paythunderexpress.ApplicationManager;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.interfaces.DialogInputListener;
import com.pellavo.paythunderexpress.util.AppUtils;

/**
 * Esta clase permite mostrar un diálogo en el cual
 * habilita los botones Ok y Cancel con su respectiva
 * respuesta mostrando los datos del número de teléfono,
 * requeridos para la validación.
 *
 */
public abstract class MobileValidationDialog
{
    public static void showMobileValidationDialog(final Context context, final DialogInputListener d, final int requestCode,
                                                  String title, String message, String phone, String country, boolean cancelable)
    {
        final AppCompatDialog dialog = new AppCompatDialog(context);
        dialog.setContentView(R.layout.validate_mobile_message);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(cancelable);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.titulo_dialog);
        txtTitle.setText(title);

        TextView txtMsg = (TextView) dialog.findViewById(R.id.texto_dialog);
        txtMsg.setText(message);
        // Lets a long message scroll inside its TextView instead of growing the dialog.
        txtMsg.setMovementMethod(new ScrollingMovementMethod());

        final EditText phoneET = (EditText) dialog.findViewById(R.id.editText_telefono);
        phoneET.setText(phone);

        final Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner_cc);
        // Spinner entries come from the preregistro_telefono_custom array, so country must match
        // one of those strings exactly to be preselected.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.preregistro_telefono_custom, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        // getPosition returns -1 for a country not in the list, leaving the spinner on its first
        // entry.
        int countryIndex = adapter.getPosition(country);
        if (countryIndex > -1)
        {
            spinner.setSelection(countryIndex);
        }

        // The spinner's display string, not an index, is what the listener receives as the country
        // value.
        final Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Without network nothing is reported and the dialog is not dismissed, so the user
                // can retry.
                if (AppUtils.isNetworkAvailable(context))
                {
                    d.onInputResult(requestCode, phoneET.getText().toString(), spinner.getSelectedItem().toString());
                    dialog.dismiss();
                }
                else
                {
                    AppUtils.showNoInternetToOperateToast(context);
                }
            }
        });

        Button btnSkip = (Button) dialog.findViewById(R.id.btn_skip);
        btnSkip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((ApplicationManager)context.getApplicationContext()).setCardsLoaded(false);
                // Skip also clears the cards-loaded flag first, then closes with dismiss, which
                // does not trigger the cancel listener below.
                dialog.dismiss();
                d.respButtonCancel(requestCode);
            }
        });

        // Back or an outside touch, only when cancelable is true, reports respOnCancelListener and
        // clears the cards-loaded flag.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog1)
            {
                dialog.dismiss();
                d.respOnCancelListener(requestCode);
                ((ApplicationManager)context.getApplicationContext()).setCardsLoaded(false);
            }
        });

        ((ApplicationManager)context.getApplicationContext()).setCardsLoaded(true);
        // The flag was set true just above, so the flag is already on when the dialog becomes
        // visible.
        dialog.show();
    }
}
