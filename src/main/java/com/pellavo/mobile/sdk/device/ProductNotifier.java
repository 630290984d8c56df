/*
 * Builds and posts a notification for one product in one of four styles chosen by
 * notificationType: 0 simple, 1 big text, 2 big picture, 3 inbox with a downloaded large icon. The
 * constructor derives the notification id from the product id and prepares the ShowOffer intent.
 * show() then builds and posts on the calling thread, except for type 2, which runs in
 * NotificationTask and afterwards writes the downloaded image to the app's external files
 * directory as the product id plus ".png". The image field links buildBigPictureNotification to
 * saveImage, so saving only has a picture after that build has run. Any other type posts an empty
 * Notification.
 */
package com.pellavo.mobile.sdk.device;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pellavo.mobile.sdk.R;
import com.pellavo.mobile.sdk.service.PellaVoService;
import com.pellavo.mobile.sdk.service.database.products.ProductDao;
import com.pellavo.mobile.sdk.service.ui.NotificationActivity;
import com.pellavo.mobile.sdk.service.ui.ProductNavigationActivity;
import com.pellavo.mobile.sdk.service.util.LogUtils;
import com.pellavo.mobile.sdk.ui.activity.ShowOffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ProductNotifier {
    private android.os.AsyncTask<?, ?, ?> task = null;
    private PellaVoService service = null;
    private ProductDao product = null;
    /**
     * Static, so every instance uses the manager fetched by the most recently constructed one.
     */
    private static NotificationManager notificationManager;
    /**
     * Stays 0 when there is no notification manager or the product id is not a decimal int: "123"
     * gives 123 but "A12" gives 0, and products with non-numeric ids then share id 0 and replace
     * each other's notification.
     */
    private int notificationId = 0;
    /**
     * Set by buildBigPictureNotification and read by saveImage; it is null when the download
     * failed.
     */
    private Bitmap image = null;
    private Context context;
    private final String imageExtension = ".png";
    private String imageDirectory;
    /**
     * The ShowOffer intent; only the big picture style uses it, as its content action.
     */
    private Intent intent;
    private PendingIntent pendingIntent;
    private int notificationType;

    public ProductNotifier(int notificationType, ProductDao productDao, Context context, PellaVoService pellaVoService) {
        LogUtils.logIfEnabled("****** Constructor Notifications ", " -INICIO-");
        this.notificationType=notificationType;
        this.context = context;
        service = pellaVoService;
        product = productDao;
        // Saved images go under the root of the app-specific external files directory.
        imageDirectory = context.getExternalFilesDir(null).getAbsolutePath();
        notificationManager = (NotificationManager) pellaVoService.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationId = parseProductId(productDao);
        intent = createOfferIntent(context, productDao);
        // Like parseProductId, this falls back to 0 when the product id is not numeric.
        pendingIntent = createPendingIntent(productDao);
        LogUtils.logIfEnabled("****** Constructor Notifications ", " -FIN-");
    }
    public void show(){
        // Types 0, 1 and 3 build and post synchronously, and type 3 also downloads its icon on the
        // calling thread; only type 2 moves off it.
        if(notificationType!=2)
            showNotification(notificationType);
        else
           task = new NotificationTask(notificationType).execute();
    }

    /**
     * Builds and shows the notification off the main thread; for the big picture
     * type the downloaded image is saved afterwards.
     */
    public class NotificationTask extends AsyncTask<Void, Boolean, Void> {
        int type = 0;

        public NotificationTask(int type)  {
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... params) {
            LogUtils.logIfEnabled("****** Constructor doInBackground ", " -INICIO-");
            Notification notification = new Notification();
            // Same dispatch as showNotification; any type other than 0 to 3 keeps the empty
            // Notification created above.
            switch (type) {
                case 0:
                    notification = buildSimpleNotification();
                    break;
                case 1:
                    notification = buildBigTextNotification();
                    break;
                case 2:
                    notification = buildBigPictureNotification();
                    break;
                case 3:
                    notification = buildLargeIconNotification();
                    break;
                default:
                    break;
            }
            try {
                notificationManager.notify(notificationId, notification);
            } catch (OutOfMemoryError e) {
                // retry once after asking for a garbage collection
                System.gc();
                try {
                    // A second OutOfMemoryError is swallowed, and the notification then stays
                    // unposted.
                    notificationManager.notify(notificationId, notification);
                } catch (OutOfMemoryError e1) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground finishes, so the bitmap saved is the
            // one that build just downloaded.
            if(type== 2) {
                try {
                    saveImage();
                } catch (IOException e) {
                    Log.e("Exception", " " + e.getMessage());
                }
            }

        }
    }
    private void showNotification(int type){
        LogUtils.logIfEnabled("****** launch ", " -INICIO-");
        Notification notification = new Notification();

        switch (type) {
            case 0:
                notification = buildSimpleNotification();
                break;
            case 1:
                notification = buildBigTextNotification();
                break;
            case 2:
                notification = buildBigPictureNotification();
                break;
            case 3:
                notification = buildLargeIconNotification();
                break;
            default:
                break;
        }
        //Notify the user of the new offer
        LogUtils.logIfEnabled("****** launch ", " -notify-");
        try {
            // Same single retry as in NotificationTask; a second OutOfMemoryError leaves nothing
            // posted.
            notificationManager.notify(notificationId, notification);
        } catch (OutOfMemoryError e) {
            // retry once after asking for a garbage collection
            System.gc();
            try {
                notificationManager.notify(notificationId, notification);
            } catch (OutOfMemoryError e1) {
            }
        }
    }

    /**
     * Create the image from an offer and saves it as a PNG file
     *
     * @throws IOException
     */
    public void saveImage() throws IOException {
        // The file name is the raw product id plus ".png"; createNewFile leaves an existing file
        // in place, and the write below overwrites its contents.
        File file = new File(imageDirectory, product.getProductId() + imageExtension);
        file.createNewFile();
        try {
            Bitmap bmp = this.image;
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 0 is ignored. If no image was downloaded,
            // compress throws NullPointerException, which is caught below, and a newly created
            // file stays empty.
            bmp.compress(Bitmap.CompressFormat.PNG, 0, bs);
            byte[] byteArray = bs.toByteArray();

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(byteArray);
            fos.flush();
            fos.close();
        }catch (NullPointerException e){
            Log.e("PellaVo", "La imagen no pudo almacenarse");
        }

    }

    private int parseProductId(ProductDao productDao) {
        int id = 0;
        try {
            // Any failure, including a null id or a number outside the int range, yields 0.
            id = Integer.parseInt(productDao.getProductId());
        } catch (Throwable t) {
        }
        return id;
    }

    private PendingIntent createPendingIntent(ProductDao productDao) {
        Intent productIntent = createProductIntent(productDao);
        // The product id is the request code (0 when not numeric), so each product gets its own
        // pending intent.
        // FLAG_ONE_SHOT lets it be sent only once.
        return PendingIntent.getActivity(service, parseProductId(productDao), productIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    private Intent createOfferIntent(Context context, ProductDao productDao) {
        Intent offerIntent = new Intent(context, ShowOffer.class);
        // Both id extras carry the product id string unchanged.
        offerIntent.putExtra("url", productDao.getUrl());
        offerIntent.putExtra("product_id", productDao.getProductId());
        offerIntent.putExtra("notification_id", productDao.getProductId());
        offerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return offerIntent;
    }

    private Intent createProductIntent(ProductDao productDao) {
        Intent intent = null;
        try {
            // Any failure here leaves the intent null, and that null is returned.
            intent = new Intent(service, NotificationActivity.class);
            intent.putExtra("notification_id", productDao.getProductId());
        } catch (Throwable e) {

        }
        return intent;
    }

    private Notification buildSimpleNotification() {
        // Tapping the simple notification opens ProductNavigationActivity with the product URL and
        // id.
        Intent intent3 = new Intent(service, ProductNavigationActivity.class);
        intent3.putExtra("url",product.getUrl());
        intent3.putExtra("notification_id", product.getProductId());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent3);
        // The request code is notificationId and no update flag is set, so a still-live pending
        // intent for the same id and activity is reused with its old extras; FLAG_ONE_SHOT lets it
        // fire only once.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        notificationId,
                        PendingIntent.FLAG_ONE_SHOT
                );

        //Build the notification style simple
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context);
        // The vibration pattern waits 100 ms, vibrates 100 ms, pauses 200 ms, then vibrates 300
        // ms; DEFAULT_SOUND sets only the default sound, so this custom pattern is kept.
        mBuilder.setSmallIcon(R.drawable.pt_notification).setAutoCancel(true)
                .setLargeIcon(null)
                .setContentIntent(resultPendingIntent)
                .setContentTitle(product.getName())
                .setPriority(Notification.PRIORITY_HIGH)
                .setVibrate(new long[]{100, 100, 200, 300})
                .setDefaults(Notification.DEFAULT_SOUND)
                .setTicker(product.getName())
                .setContentText(product.getDescription());
        return mBuilder.build();
    }

    private Notification buildBigTextNotification() {
        LogUtils.logIfEnabled("****** Constructor setBigTextStyleNotification ", " -INICIO-");
        // When expanded, this shows the product name as both title and body text and the
        // description as the summary line.
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.setBigContentTitle(product.getName());
        bigText.setSummaryText(product.getDescription());
        LogUtils.logIfEnabled("****** Constructor setBigTextStyleNotification ", " -FIN-");
        LogUtils.logIfEnabled("****", " Creando notificación bigtextstyle....");
        bigText.bigText(product.getName());
        Intent intent = new Intent(service, ProductNavigationActivity.class);
        intent.putExtra("url", product.getUrl());
        intent.putExtra("notification_id", product.getProductId());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent);
        // Same request code and flag rules as in the simple style.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        notificationId,
                        PendingIntent.FLAG_ONE_SHOT
                );
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context);
        // The lights flash green, 300 ms on and 1000 ms off.
        mBuilder.setSmallIcon(R.drawable.pt_notification).setAutoCancel(true)
                .setLargeIcon(null)
                .setContentIntent(resultPendingIntent)
                .setContentTitle(product.getName())
                .setContentText(product.getDescription())
                .setVibrate(new long[]{100, 100, 200, 300})
                .setLights(Color.GREEN, 300, 1000)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setStyle(bigText);
        return mBuilder.build();
    }

    private Notification buildBigPictureNotification() {
        LogUtils.logIfEnabled("****** setBigPictureStyleNotification ", " -0-");
        // Cleared first, so a failed download leaves null instead of an earlier bitmap that
        // saveImage would write again.
        image=null;
        NotificationCompat.BigPictureStyle notificationStyle = new NotificationCompat.BigPictureStyle();
        notificationStyle.setBigContentTitle(product.getName());
        LogUtils.logIfEnabled("****** setBigPictureStyleNotification ", " -1-");
        try {
            LogUtils.logIfEnabled("****** setBigPictureStyleNotification ", " -2-");
            URL url = new URL(product.getImg());
            // The content is cast to an InputStream; any Throwable, such as a malformed URL or a
            // failed cast, is caught below and image stays null, so bigPicture and the large icon
            // then receive null.
            image = BitmapFactory.decodeStream((InputStream) url.getContent());
        } catch (Throwable t) {
            LogUtils.logIfEnabled("****** setBigPictureStyleNotification ", " -3-");
            Log.e("Exception", " " + t.getMessage());
        }
        LogUtils.logIfEnabled("****** setBigPictureStyleNotification ", " -4-");
        notificationStyle.bigPicture(image);
        // Unlike the other styles, this opens ShowOffer through the intent built in the
        // constructor, with notificationId as request code and FLAG_ONE_SHOT.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_ONE_SHOT);
        LogUtils.logIfEnabled("****** setBigPictureStyleNotification ", " -5-");
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context);
        mBuilder.setSmallIcon(R.drawable.pt_notification).setAutoCancel(true)
                .setLargeIcon(image)
                .setContentIntent(pendingIntent)
                .setContentTitle(product.getName())
                .setContentText(product.getDescription())
                .setVibrate(new long[]{100, 100, 200, 300})
                .setLights(Color.GREEN, 300, 1000)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setPriority(Notification.PRIORITY_HIGH)
                .setStyle(notificationStyle);
        return mBuilder.build();
    }

    private Notification buildLargeIconNotification() {
        // An InboxStyle with only a title and a summary; no lines are added.
        NotificationCompat.InboxStyle bigText = new NotificationCompat.InboxStyle();
        bigText.setBigContentTitle(product.getName());
        bigText.setSummaryText(product.getDescription());
        Bitmap bp = null;
        try {
            URL url = new URL(product.getImg());
            // Only IOException is caught here; in that case bp stays null and the notification has
            // no large icon.
            bp = BitmapFactory.decodeStream((InputStream) url.getContent());
        } catch (IOException e) {
            Log.e("Exception", " " + e.getMessage());
        }

        Intent intent3 = new Intent(service, ProductNavigationActivity.class);
        intent3.putExtra("url", product.getUrl());
        intent3.putExtra("notification_id", product.getProductId());

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent3);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        notificationId,
                        PendingIntent.FLAG_ONE_SHOT
                );
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context);
        // Unlike the other styles, no vibration, lights, sound or priority is set here.
        mBuilder.setSmallIcon(R.drawable.pt_notification).setAutoCancel(true)
                .setLargeIcon(bp)
                .setContentIntent(resultPendingIntent)
                .setContentTitle(product.getName())
                .setContentText(product.getDescription())
                .setStyle(bigText);
        return mBuilder.build();
    }

}
