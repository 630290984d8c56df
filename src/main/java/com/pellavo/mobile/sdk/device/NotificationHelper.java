/*
 * Posts a high-priority notification for one product: its body and its accept action open
 * ProductPTActivity, and its more-info action opens the same activity in URL-viewing mode. The
 * product id serves as the notification id and is also passed as a Long extra, so
 * cancelNotification can later remove the notification by that id. The NotificationManager sits in
 * a static field that every show or cancel call refreshes from the context it is given.
 */
package com.pellavo.mobile.sdk.device;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.pellavo.mobile.sdk.R;
import com.pellavo.mobile.sdk.ui.activity.ProductPTActivity;

public class NotificationHelper {
    protected final String className = NotificationHelper.class.getName();
    /**
     * Shared by all instances and reassigned on every call, so it only holds the manager fetched
     * last.
     */
    private static NotificationManager notificationManager;
    private Context context = null;

    public NotificationHelper(Context ctx) {
        this.context = ctx;
    }

    /**
     * productId is both the notify id and the id extras, so a second call with the same id
     * replaces the earlier notification instead of adding another.
     */
    public void showNotification(String title, String detail, String url, int productId) {


        NotificationCompat.Builder b = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.pt_icon_small)
                .setContentTitle(title)
                .setContentText(detail)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH);

            /*
	         * Sets the large-format notification icon
	         */
        Bitmap bitmap;
        bitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.pt_icon);
        b.setLargeIcon(bitmap);

        Intent notIntent = new Intent(context, ProductPTActivity.class);
        notIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both extras hold the same id as a Long, which matches the long parameter of
        // cancelNotification.
        notIntent.putExtra("com.pellavo.mobile.sdk.ui.activity.productid", Long.valueOf(productId));
        notIntent.putExtra("com.pellavo.mobile.sdk.utils.notif_id", Long.valueOf(productId));


        // Same target and extras as the body intent; it becomes a separate PendingIntent only
        // through its own request code below.
        Intent notIntentAccept = new Intent(context, ProductPTActivity.class);
        notIntentAccept.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notIntentAccept.putExtra("com.pellavo.mobile.sdk.ui.activity.productid", Long.valueOf(productId));
        notIntentAccept.putExtra("com.pellavo.mobile.sdk.utils.notif_id", Long.valueOf(productId));

        Intent notIntent2 = new Intent(context, ProductPTActivity.class);
        notIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The boolean flag together with the URL extra marks this launch as the more-info path.
        notIntent2.putExtra("com.pellavo.mobile.sdk.ui.activity.view_url", true);
        notIntent2.putExtra("com.pellavo.mobile.sdk.ui.activity.url", url);
        notIntent2.putExtra("com.pellavo.mobile.sdk.ui.activity.productid", Long.valueOf(productId));
        notIntent2.putExtra("com.pellavo.mobile.sdk.utils.notif_id", Long.valueOf(productId));

        android.support.v4.content.LocalBroadcastManager.getInstance(context);
        // distinct request codes so the three pending intents do not collapse into one
        PendingIntent contIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The cast truncates the millisecond clock to int before 1 or 2 is added, so the three
        // codes differ by one; FLAG_UPDATE_CURRENT makes an existing matching pending intent take
        // these new extras.
        PendingIntent contIntent2 = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + 1,
                notIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent contIntent3 = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + 2,
                notIntentAccept, PendingIntent.FLAG_UPDATE_CURRENT);

        b.setContentIntent(contIntent);
        b.addAction(R.drawable.accept, context.getString(R.string.accept), contIntent3);
        b.addAction(R.drawable.browser, context.getString(R.string.more_info), contIntent2);
        //Obtain a NotificationManager, then notify the user
        notificationManager = getNotificationManager(context);
        if (notificationManager != null) {
            // Posting with an id already shown updates that notification in place.
            notificationManager.notify(productId, b.build());
        }

    }
    /*
    * Cancela la notificacion creada. Se crea un NotificationManager
    * para llevar acabo esta tarea
    */
    public static void cancelNotification(Context context, long notif_id){
        notificationManager = getNotificationManager(context);
        if (notificationManager!=null) {
            // toInt throws IllegalArgumentException for ids outside the int range instead of
            // cancelling a wrapped id; ids that showNotification posts come from an int, so they
            // fit.
            notificationManager.cancel(DeviceInfo.toInt(notif_id));
        }
    }
     /*
    * Obtiene un nuevo NotificationManager
    */
    private static NotificationManager getNotificationManager(Context context){
        return (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
