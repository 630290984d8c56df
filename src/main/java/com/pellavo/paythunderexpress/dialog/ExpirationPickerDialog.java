/*
 * Shows a NumberPicker dialog that asks for either a card's expiry month or its expiry year,
 * chosen by requestCode, and returns the choice as a two-character string. Month mode covers 1 to
 * 12 and zero-pads the result; any other requestCode picks a year from the current year up to
 * fifteen years ahead and returns its last two digits. OK and cancellation both report to the same
 * OptionChoiceListener tagged with requestCode.
 */
package com.pellavo.paythunderexpress.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.interfaces.OptionChoiceListener;

/**
 * Esta clase permite mostrar un diálogo con un NumberPicker
 * para la selección del mes o año de la expiración de una tarjeta.
 *
 */
public abstract class ExpirationPickerDialog
{
    /**
     * Este método permite mostrar el NumberPicker.
     * @param context Esta variable almacena referencia al objeto Activity.
     * @param d Esta variable almacena referencia a la interfaz OptionChoiceListener
     *          para devolver la respuesta a la selección del mes o año.
     * @param requestCode Esta variable almacena el identificador del diálogo
     *                    (3 para el mes, cualquier otro para el año).
     * @param title Esta variable no se utiliza.
     * @param message Esta variable no se utiliza.
     * @param cancelable Esta variable especifica si el diálogo puede ser cerrado o no.
     */
    public static void showExpirationPicker(final Context context, final OptionChoiceListener d, final int requestCode, String title, String message, boolean cancelable)
    {
        final AppCompatDialog dialog = new AppCompatDialog(context);
        dialog.setContentView(R.layout.custom_message_numpicker);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(cancelable);

        TextView txtTitle = (TextView) dialog.findViewById(R.id.txt_picker);
        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        // Keeps the picker's inner text field from taking focus, so values change only by
        // scrolling and no keyboard opens.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Only requestCode 3 means month; every other value, not just one specific code, is
        // treated as year.
        if (requestCode == 3)
        {
            txtTitle.setText(R.string.select_expiration_month);
            picker.setMaxValue(12);
            picker.setMinValue(1);
        }
        else
        {
            txtTitle.setText(R.string.select_expiration_year);
            // From this year on: a fixed range would offer only years already past.
            int thisYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
            picker.setMaxValue(thisYear + 15);
            picker.setMinValue(thisYear);
        }

        // Lets scrolling run past the last value back to the first, e.g. 12 to 1 in month mode.
        picker.setWrapSelectorWheel(true);


        Button btnOK = (Button) dialog.findViewById(R.id.btn_OK);
        btnOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Month 7 becomes "07" while 11 stays "11", so both modes always return two
                // characters for the values this picker allows.
                String value = String.valueOf(picker.getValue());
                if (requestCode == 3)
                {
                    int month = Integer.valueOf(value);
                    if (month < 10)
                    {
                        value = "0" + value;
                    }
                }
                else
                {
                    // Two-digit year
                    value = value.substring(2);
                }

                // Dismissed before the callback, so a listener that opens the next picker does so
                // after this one closes.
                dialog.dismiss();

                d.onOptionChosen(requestCode, value);
            }
        });

        // Fires only for back or an outside touch when cancelable is true; OK uses dismiss and
        // never reaches here.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                dialog.dismiss();
                d.respOnCancelListener(requestCode);
            }
        });
        dialog.show();
    }
}
