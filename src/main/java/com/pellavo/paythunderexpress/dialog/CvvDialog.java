/*
 * Shows a custom dialog with one text field for a CVV and reports the entry or the way it was
 * closed to the listener. OK returns the raw text, Cancel reports respButtonCancel, and back or an
 * outside touch reports respOnCancelListener; each path is tagged with requestCode.
 */
package com.pellavo.paythunderexpress.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.interfaces.DialogActionListener;

public class CvvDialog
{
    public static void showCvvDialog(final Context context, final DialogActionListener d, final int requestCode, boolean cancelable)
    {
        context.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        final AppCompatDialog dialog = new AppCompatDialog(context);
        dialog.setContentView(R.layout.cvv_dialog);
        // Transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(cancelable);

        final EditText cvv = (EditText) dialog.findViewById(R.id.editText_cvv);

        Button btnOk = (Button) dialog.findViewById(R.id.button_OK);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // dismiss, unlike cancel, does not fire the cancel listener below, so OK and
                // Cancel each report once.
                dialog.dismiss();
               // Text is passed as typed, so an empty string reaches the listener when nothing was
               // entered.
               d.onDialogResult(requestCode, cvv.getText().toString());
            }
        });

        Button btnCancel = (Button) dialog.findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                d.respButtonCancel(requestCode);
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                // The dialog is already closing here; the listener receives only
                // respOnCancelListener.
                dialog.dismiss();
                d.respOnCancelListener(requestCode);
            }
        });
        dialog.show();
    }
}
