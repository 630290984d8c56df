/*
 * Shows a platform alert with one accept button and reports to the listener, tagged with the
 * caller's requestCode, which way it was closed.
 */
package com.pellavo.paythunderexpress.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.interfaces.DialogButtonListener;

/**
 * Esta clase permite mostrar un diálogo con notificación.
 *
 */
public abstract class AcceptDialog
{
    /**
     * Este método permite mostrar un diálogo.
     * @param context Esta variable almacena referencia al objeto Activity.
     * @param d Esta variable almacena referencia a la interfaz DialogButtonListener
     *          para devolver la respuesta con el estado del diálogo.
     * @param requestCode Esta variable almacena el identificador del diálogo.
     * @param title Esta variable almacena el título del diálogo.
     * @param message Esta variable almacena el mensaje del diálogo.
     * @param cancelable Esta variable especifica si el diálogo puede ser cerrado o no.
     */
    public static void showAcceptDialog(Context context, final DialogButtonListener d, final int requestCode,
                                        String title, String message, boolean cancelable)
    {
        // Accept calls respButtonAccept; a back press or outside touch, only when cancelable is
        // true, calls respOnCancelListener instead. Pressing accept dismisses the dialog without
        // firing the cancel listener, so the listener sees exactly one of the two calls.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(context.getString(R.string.action_accept), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                d.respButtonAccept(requestCode);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                d.respOnCancelListener(requestCode);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
