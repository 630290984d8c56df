/*
 * Shows a confirmation alert tied to a view and maps its three outcomes onto ItemActionListener
 * calls tagged with requestCode. Accept calls onItemClick with the stored view, the cancel button
 * calls onItemRemove, and a back press or outside touch when cancelable calls onItemEdit.
 */
package com.pellavo.paythunderexpress.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.interfaces.ItemActionListener;

/**
 * Esta clase es un diálogo de confirmación asociado
 * a una vista.
 *
 */
public abstract class ViewConfirmDialog
{
    /**
     * Este método permite mostrar un diálogo.
     * @param context Esta variable almacena referencia al objeto Activity.
     * @param d Esta variable almacena referencia a la interfaz
     *          ItemActionListener para devolver la respueta del diálogo.
     * @param requestCode Esta variable almacena el identificador del diálogo.
     * @param title Esta variable almacena el título del diálogo.
     * @param message Esta variable almacena el mensaje del diálogo.
     * @param view Esta variable almacena la vista que se devuelve al aceptar.
     * @param cancelable Esta variable especifica si el diálogo puede ser cerrado o no.
     */
    public static void showViewConfirmDialog(Context context, final ItemActionListener d, final int requestCode, String title,
                                             String message, final View view, boolean cancelable)
    {
        // Each outcome reaches a differently named listener method, so a listener must treat
        // onItemRemove and onItemEdit here as the cancel button and dismissal rather than their
        // usual meaning.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(context.getString(R.string.action_accept), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The view is captured when the dialog is built and handed back unchanged on
                // accept.
                d.onItemClick(requestCode, view);

            }
        });
        builder.setNegativeButton(context.getString(R.string.action_cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                d.onItemRemove(requestCode);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                d.onItemEdit(requestCode);
            }
        });

        // Button clicks dismiss automatically and do not fire onCancel, so only one of the three
        // callbacks runs per dialog.
        final AlertDialog dialog = builder.create();
        dialog.show();
    }
}
