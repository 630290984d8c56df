/*
 * Shows a confirmation alert whose accept button takes effect only while the network is available;
 * otherwise it shows a toast and leaves the dialog open. The skip button reports respButtonCancel
 * and a back press or outside touch when cancelable reports respOnCancelListener, all tagged with
 * requestCode.
 */
package com.pellavo.paythunderexpress.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.interfaces.DialogButtonListener;
import com.pellavo.paythunderexpress.util.AppUtils;

/**
 * Esta clase es un diálogo de confirmación que solo acepta
 * si hay conexión a internet.
 *
 */
public abstract class ValidatedConfirmDialog
{
    /**
     * Este método permite mostrar un diálogo.
     * @param context Esta variable almacena referencia al objeto Activity.
     * @param d Esta variable almacena referencia a la interfaz
     *          DialogButtonListener para devolver la respuesta del diálogo.
     * @param requestCode Esta variable almacena el identificador del diálogo.
     * @param title Esta variable almacena el título del diálogo.
     * @param message Esta variable almacena el mensaje del diálogo.
     * @param cancelable Esta variable especifica si el diálogo puede ser cerrado o no.
     */
    public static void showValidatedConfirmDialog(final Context context, final DialogButtonListener d, final int requestCode,
                                                  final String title, final String message, boolean cancelable)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        // The empty listener is still needed so the builder creates a positive button that can be
        // taken over after show.
        builder.setPositiveButton(context.getString(R.string.action_accept), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        // Labelled with R.string.action_skip; its click closes the dialog and never fires the
        // cancel listener.
        builder.setNegativeButton(context.getString(R.string.action_skip), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                d.respButtonCancel(requestCode);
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
        // getButton returns the button only once the dialog has been shown, so show must come
        // before the override below.
        final AlertDialog dialog = builder.create();
        dialog.show();

        // Replaces the default positive handler so the dialog stays open without connection
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Setting the view's own click listener bypasses AlertDialog's automatic dismiss, which is
        // why a successful accept dismisses explicitly.
        b.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (AppUtils.isNetworkAvailable(context))
                {
                    // The listener runs before dismiss, so it is called while the dialog is still
                    // on screen.
                    d.respButtonAccept(requestCode);
                    dialog.dismiss();
                } else
                {
                    AppUtils.showNoInternetToOperateToast(context);
                }
            }
        });
    }
}
