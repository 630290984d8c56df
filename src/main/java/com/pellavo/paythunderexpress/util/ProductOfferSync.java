/*
 * Fetches a product offer for a user and token from a server, saves it to Realm and posts a
 * notification for it. fetchProduct checks connectivity and starts RequestProductTask. Its
 * background step posts the user id, the token and a hash of both to url, then reads price,
 * description, name and img from the JSON reply. On the main thread, handleResult builds a
 * ProductDao and passes it to storeProduct. storeProduct saves it only when Realm holds no product
 * for this user and token, then calls showNotification if the offers preference allows.
 */
package com.pellavo.paythunderexpress.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.util.Log;
import android.widget.ImageView;

import com.pellavo.mobile.sdk.http.HttpUtils;
import com.pellavo.mobile.sdk.service.database.products.ProductDao;
import com.pellavo.mobile.sdk.service.util.RealmQueries;
import com.pellavo.mobile.sdk.ui.activity.ProductPTActivity;
import com.pellavo.paythunderexpress.R;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductOfferSync {

    private Context context;
    private String userId;
    private String token;
    private String url;

    public ProductOfferSync(Context context, String userId, String token){
        this.context = context;
        this.userId = userId;
        this.token = token;
        // The deciphered url serves both as the request endpoint and as a field of the stored
        // ProductDao.
        url = CipherUtil.decipher("");
    }

    /**
     * Without a network connection the user only sees a toast, and no request is made.
     */
    public void fetchProduct() {
        if (AppUtils.isNetworkAvailable(context)) {
            new RequestProductTask().execute();
        }else {
            AppUtils.showNoInternetToOperateToast(context);
        }
    }

    /**
     * The preference defaults to true, so notifications show until turned off. A null result from
     * findProducts stores nothing, just as a non-empty one does.
     */
    public void storeProduct(ProductDao productDao){
        io.realm.Realm realm = io.realm.Realm.getDefaultInstance();
        final SharedPreferences settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        Boolean showNotification = settings.getBoolean("show_offers_notifications", true);
        List<ProductDao> existProducts = RealmQueries.findProducts(realm, userId, token);
        if(existProducts != null && existProducts.size() == 0) {
            // Realm requires a write transaction around copyToRealm.
            realm.beginTransaction();
            realm.copyToRealm(productDao);
            realm.commitTransaction();
            if(showNotification)
                showNotification(productDao);
        }
        realm.close();
    }

    /**
     * Nothing is posted when the notification service is unavailable.
     */
    public void showNotification(ProductDao productDao) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        CharSequence productName = productDao.getName();
        CharSequence tickerName = productDao.getName();
        CharSequence detailProduct = productDao.getDescription();

        Intent notificationIntent = new Intent(context, ProductPTActivity.class);
        Bundle bundle = new Bundle();
        // The product id goes under two keys for ProductPTActivity to read.
        bundle.putLong("com.pellavo.mobile.sdk.ui.activity.productid", Long.valueOf(productDao.getProductId()));
        bundle.putLong("com.pellavo.mobile.sdk.utils.notif_id", Long.valueOf(productDao.getProductId()));
        notificationIntent.putExtras(bundle);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(null != mNotificationManager) {

            // The product id is both the PendingIntent request code and the notification id.
            // Offers with different ids therefore get separate notifications, while a repeated id
            // replaces the earlier one. FLAG_ONE_SHOT lets the intent fire only once.
            Integer notificationFlag = Integer.valueOf(productDao.getProductId());
            PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), notificationFlag,
                    notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext())
                    .setContentTitle(productName)
                    .setTicker(tickerName)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(detailProduct))
                    .setContentText(detailProduct + " (" + context.getApplicationContext().getResources().getString(R.string.app_name)+ ")")
                    .setVibrate(new long[] { })
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setLights(Color.GREEN, 300, 1000)
                    .setPriority(Notification.PRIORITY_HIGH);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(productName);
            inboxStyle.addLine(detailProduct);
            inboxStyle.addLine(" (" + context.getApplicationContext().getString(R.string.app_name)+ ")");

            // This replaces the BigTextStyle set above, so the expanded notification shows the
            // title and the two inbox lines.
            mBuilder.setStyle(inboxStyle);
            ImageView imageBitmap = null;
            if (imageBitmap != null) {
                mBuilder.setLargeIcon(imageBitmap.getDrawingCache());
            }
            mBuilder.setSmallIcon(R.drawable.pt_icon_small);

            mBuilder.setContentIntent(contentIntent);

            mNotificationManager.notify(notificationFlag, mBuilder.build());
        }
    }

    /**
     * Fields are written in doInBackground and read in onPostExecute. AsyncTask makes the
     * background writes visible on the main thread.
     */
    public class RequestProductTask extends AsyncTask<Void,Void , Integer> {

        private String price = "";
        private String description = "";
        private String name = "";
        private String imageUrl = "";
        /**
         * Becomes true only after all four JSON fields have been read. handleResult depends on it.
         */
        private boolean success = false;

        Time time = new Time();

        @Override
        @SuppressLint("NewApi")
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("RequestProductServer", "Ejecutando onPreExecute de RequestProductServer");

        }

        @Override
        protected Integer doInBackground(Void... params) {
            return fetchProductData(params);
        }

        @Override
        protected void onPostExecute(Integer value) {
            handleResult(value);
        }

        protected Integer fetchProductData(Void... params){
            String apiKeyAux = userId+token;
            String accessApiKeyAux = "";
            // If hashing throws, the error is logged and the request still goes out with the
            // initial key value.
            try {
                accessApiKeyAux = HashUtils.hash(apiKeyAux);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                Log.e("Exception", " "+ e.getMessage());
            }

            String response = "";

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("", "" + userId));
            nameValuePairs.add(new BasicNameValuePair("", "" + token));
            nameValuePairs.add(new BasicNameValuePair("", "" + accessApiKeyAux));

            response = HttpUtils.post(url, nameValuePairs, context);

            //Se comprueba la integridad del json obtenido
            JSONObject json;
            // A missing field or a malformed reply throws JSONException and leaves success false.
            // Fields read before the failure keep their new values.
            try {
                json = new JSONObject(response);
                System.out.println("JSON OBTENIDO-->" + json);
                price = json.getString("price");
                description = json.getString("description");
                name = json.getString("name");
                imageUrl = json.getString("img");
                success = true;
            } catch (JSONException e) {
                System.out.println("Error al parsear el JSON obtenido: " + e);
            }
            System.out.println("La funcion devuelve::" + response);
            // Always returns 0, so the success flag, not this value, decides what handleResult
            // does.
            return Integer.valueOf(0);
        }

        /**
         * Runs on the main thread through onPostExecute, so storeProduct opens Realm and posts the
         * notification there.
         */
        protected void handleResult(Integer value) {
            super.onPostExecute(value);
            if (value != null && !value.equals("") && success) {
                ProductDao productDao = new ProductDao("", name, userId, token, url, description, price, "", imageUrl, -1,-1L, 1);
                storeProduct(productDao);
            }
        }
    }
}
