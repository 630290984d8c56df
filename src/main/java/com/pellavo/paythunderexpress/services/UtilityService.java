/*
 * Runs card sync with a paired wearable on the IntentService worker thread, driven by two actions.
 * "/cards" connects a wearable API client, posts a request to the cards endpoint, decrypts and
 * parses the returned list, stores it on the application object and sends it as a serialized
 * message to each connected node. "/details" uses the stored card list, or loads it first, and
 * publishes a data item holding each card's front image. State is shared through fields: the
 * server callback and sendMessage use the client that connectAndSendCards made, and the details
 * path sets flags that the callback reads later.
 */
package com.pellavo.paythunderexpress.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.pellavo.paythunderexpress.ApplicationManager;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.exceptions.AppException;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.model.CardInfo;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.GenericCardModel;
import com.pellavo.paythunderexpress.model.responses.CardsListResponse;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Service for background tasks, sync cards and details with wearable device
 */
public class UtilityService extends IntentService {
    /**
     * Serves as both the log tag and the worker thread name passed to IntentService.
     */
    private static final String TAG = UtilityService.class.getSimpleName();
    /**
     * Null until connectAndSendCards builds it, which is why the callbacks check for null before
     * disconnecting.
     */
    private GoogleApiClient googleApiClient = null;
    /**
     * Set when details are asked for while no cards are cached; the server callback reads and
     * clears it to choose between sending details and sending the card list.
     */
    private boolean detailsRequested = false;
    /**
     * Taken from the "TYPE" extra of the last details intent and copied into the published data
     * item as DETAILS_TYPE.
     */
    private String detailsType = null;

    public UtilityService() {
        super(TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gives a null action, which matches neither branch, so nothing is done;
        // calling equals on the literals keeps a null action from throwing.
        final String action = (intent != null)? intent.getAction() : null;

        if ("/cards".equals(action)) {
            connectAndSendCards();
        } else if ("/details".equals(action)) {
            // The intent is non-null here, because a null intent cannot produce the "/details"
            // action.
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                detailsType = extras.getString("TYPE");
                AppUtils.logMessage(null, "##### TYPE: " + detailsType);
                sendCardDetails(this);
            } else {
                AppUtils.logMessage(null, "##### NO se recibió TYPE");
            }
        }
    }

    /**
     * Starts the "/cards" action; the work then runs in onHandleIntent on the service's worker
     * thread rather than in the caller.
     */
    public static void requestCardsSync(Context context) {
        final Intent serviceIntent = new Intent(context, UtilityService.class);
        serviceIntent.setAction("/cards");
        AppUtils.logMessage("##### sendCards", " 1");
        context.startService(serviceIntent);
    }

    private void connectAndSendCards() {
        AppUtils.logMessage("##### sendCardsTask", "/cards");
        // A new client replaces the field on each call, and the later callback and message thread
        // use this one.
        googleApiClient = new GoogleApiClient.Builder(UtilityService.this)
                .addApi(Wearable.API)
                .build();

        // Blocks for up to 10 seconds, which is allowed on the worker thread; if the connection
        // fails, no server request is made at all.
        ConnectionResult connectionResult =googleApiClient
                .blockingConnect(10, TimeUnit.SECONDS);

        if (connectionResult.isSuccess() && googleApiClient.isConnected()) {
            AppUtils.logMessage("####", "connectionResult.isSuccess() && googleApiClient.isConnected()");
            loadCardsIfOnline();
        }
    }

    /**
     * Without network the request is only logged and skipped, so neither cards nor details reach
     * the wearable.
     */
    public void loadCardsIfOnline(){
        if (AppUtils.isNetworkAvailable(this)) {
            requestCardsFromServer();
        }else {
            AppUtils.logMessage("#### Se produjo un error ", "No hay conexión");
        }
    }
    /**
     * Cargar tarjetas
     */
    void requestCardsFromServer(){
        // Missing preferences fall back to empty strings, so the request is still built and sent.
        SharedPreferences sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String teminalId = sharedPreferences.getString("terminal_id","");
        String email = sharedPreferences.getString("email","");

        JSONObject datos = new JSONObject();//Parametros internos d ela trama
        // Any failure while filling the inner object is swallowed, so the request may go out
        // without some fields.
        try{
            datos.put("u", email);
            datos.put("d", DateUtils.formatNow());
        }catch (Throwable e){}

        JSONObject trama = null;//trama final

        // Device info is added to the inner object before buildSignedRequest wraps it, so those
        // fields are part of what gets wrapped.
        AppUtils.addDeviceInfo(datos, this);
        trama = AppUtils.buildSignedRequest("lt",datos, teminalId, this);

        AppUtils.logMessage("####### INTERNO: ", datos.toString());
        AppUtils.logMessage("####### EXTERNO: ", trama.toString());
        postCardsRequest(trama);
    }

    /**
     * Both timeouts are 20 seconds, so a silent server gives up after at most 20 seconds at each
     * stage and ends in failure().
     */
    void postCardsRequest(JSONObject trama) {
        OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(20L,TimeUnit.SECONDS);
        client.setConnectTimeout(20L,TimeUnit.SECONDS);

        TypedByteArray typedByte = null;
        try {
            // getBytes("UTF-8") declares UnsupportedEncodingException, which the catch below
            // handles by disconnecting the wearable client.
            typedByte = new TypedByteArray("application/json", trama.toString().getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_TARJETAS_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(this))
                    .setClient(new OkClient(client))
                    .build();
            //create an adapter for retrofit with base url
            ApiEndpointInterface iapi = restAdapter.create(ApiEndpointInterface.class);
            // The call is asynchronous and returns at once; the outcome arrives later in success
            // or failure.
            iapi.createLoadCardsListRequest(typedByte, new Callback() {
                @Override
                public void success(Object o, Response response) {
                    // The cast assumes the endpoint method delivers a CardsListResponse body.
                    handleCardsResponse((CardsListResponse) o, response);
                }

                // Cards are stored and sent only when r is "OK" and ec is 0. A null card payload
                // becomes an empty list, which is still stored and sent. A parse failure, returned
                // as null, disconnects and stops without storing anything.
                public void handleCardsResponse(CardsListResponse response, Response response2){
                    ArrayList<GenericCardModel> cards = new ArrayList<>();
                    if (response.getR().equals("OK")){
                        if (response.getEc() == 0){
                            if (response.getTarjetas() != null){
                                cards = parseCardsJson(response.getTarjetas());
                                if (cards == null) {
                                    if (googleApiClient != null) {
                                        googleApiClient.disconnect();
                                    }
                                    return;
                                }
                            }else{
                                cards = new ArrayList<>();
                            }

                            ((ApplicationManager) getApplicationContext()).setGenericCards(cards);
                            // This branch is taken when sendCardDetails found no cached cards and
                            // asked for them, so the freshly loaded list goes out as details
                            // instead.
                            if (detailsRequested) {
                                detailsRequested = false;
                                // This callback runs on the main thread, where the blocking
                                // image loads of sendDetailsToWearable are refused.
                                final ArrayList<GenericCardModel> loaded = cards;
                                // The list is handed to its own thread so that the blocking
                                // connect, image loads and await calls run off the callback
                                // thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendDetailsToWearable(UtilityService.this, loaded);
                                    }
                                }).start();
                            } else {
                                // The client is not disconnected here, because sendMessage's
                                // background thread still uses it.
                                sendCardsToWearable(cards);
                            }
                        }else{
                            if (googleApiClient != null) {
                                googleApiClient.disconnect();
                            }
                        }
                    }else{
                        // When r is not "OK", the ed field is logged as the error detail.
                        AppUtils.logMessage("##### Error", ""+response.getEd());
                        if (googleApiClient != null) {
                            googleApiClient.disconnect();
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Every failure kind disconnects first and then logs the error message.
                    if (googleApiClient != null) {
                        googleApiClient.disconnect();
                    }
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        AppUtils.logMessage("##### Error", ""+error.getMessage());
                    }
                    AppUtils.logMessage("##### Error", ""+error.getMessage());
                }

            });
        } catch (UnsupportedEncodingException e) {
            AppUtils.logMessage("Exception", " "+ e.getMessage());
            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
        }

    }

    /**
     * Serializes the whole list with Java serialization and sends it as a "/cards" message. The
     * cards and their CardInfo objects must be serializable; otherwise the exception is caught
     * below and the client is disconnected.
     */
    private void sendCardsToWearable(ArrayList<GenericCardModel> cards) {
        //Enviar datos al reloj
        AppUtils.logMessage("#### Tengo ", "" + cards.size());


        try {
            AppUtils.logMessage("#### ", "empiezo la conversión a bytes de la tarjetas");
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(cards);
            final byte[] datosEnviar = byteArrayOutputStream.toByteArray();

            sendMessage("/cards", datosEnviar);
        }catch (Throwable e){
            AppUtils.logMessage("#### Se produjo un error ", "" + e.getMessage());
            googleApiClient.disconnect();
        }

    }

    /**
     * Decrypts the payload with the "sk" preference key and builds one model per array element.
     * Any exception or a null decryption result returns null, which the caller treats as failure.
     * Optional keys fall back to defaults: mon 0, saldoMon, divisaMon and pan "", type and subtype
     * -1, front and back null, and both flags false.
     */
    private ArrayList<GenericCardModel> parseCardsJson(String jsonString){
        ArrayList<GenericCardModel> cards = null;
        String sharedKey = getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("sk", "");
        try {
            // The stored key string is first turned into a key by decodeKey and then used to
            // decrypt the payload.
            jsonString = CryptoUtils.decrypt(CryptoUtils.decodeKey(sharedKey), jsonString);
            AppUtils.logMessage("#####TARJETAS", jsonString != null ? "decrypted" : "null");
            if (jsonString != null) {
                JSONArray tarjetas = new JSONArray(jsonString);
                if (tarjetas != null) {
                    cards = new ArrayList<GenericCardModel>();
                    int tam = tarjetas.length();
                    for (int i = 0; i < tam; i++) {
                        JSONObject card = tarjetas.getJSONObject(i);
                        int errorCode = 0;
                        String balance = "";
                        String currency = "";
                        int idCategory = -1;
                        int type = -1;
                        String numeroTarjeta = "";
                        CardInfo front = null;
                        CardInfo back = null;
                        boolean allowsDelete = false;
                        boolean isDefault = false;

                        // The "mon" value is stored in errorCode and passed in that position to
                        // the model.
                        if ( card.has("mon") ) {
                            errorCode = card.getInt("mon");
                        }
                        if ( card.has("saldoMon") ) {
                            balance = card.getString("saldoMon");
                        }
                        if ( card.has("divisaMon") ) {
                            currency = card.getString("divisaMon");
                        }
                        if ( card.has("type") ) {
                            idCategory = card.getInt("type");
                        }
                        if ( card.has("subtype") ) {
                            type = card.getInt("subtype");
                        }
                        if ( card.has("pan") ) {
                            numeroTarjeta = card.getString("pan");
                        }
                        if (card.has("frontCard")) {
                            JSONObject frontObject = card.getJSONObject("frontCard");
                            // Each nested card face is re-serialized and mapped onto CardInfo by
                            // Gson.
                            front = new Gson().fromJson(frontObject.toString(), CardInfo.class);
                        }
                        if (card.has("backCard")) {
                            JSONObject backObject = card.getJSONObject("backCard");
                            back = new Gson().fromJson(backObject.toString(), CardInfo.class);
                        }
                        if (card.has("allowDelete")) {
                            allowsDelete = card.getBoolean("allowDelete");
                        }
                        if (card.has("isDefault")) {
                            isDefault = card.getBoolean("isDefault");
                        }
                        // idTarjeta, alias, cadM and cadA have no fallback, so getString throws
                        // when one is missing. For example, a single element without "alias" makes
                        // the whole method return null, not just drop that card.
                        GenericCardModel cardM = new GenericCardModel(card.getString("idTarjeta"),
                                card.getString("alias"), numeroTarjeta, card.getString("cadM"),
                                card.getString("cadA"), errorCode, balance,
                                currency, idCategory, type, front, back, allowsDelete, isDefault);
                        cards.add(cardM);
                    }
                    return cards;
                }
            }
        }  catch (AppException e) {
            Log.e("Exception", " " + e.getMessage());
        } catch (JSONException e) {
            Log.e("Exception", " " + e.getMessage());
        } catch (Throwable e) {
            Log.e("Exception", " " + e.getMessage());
        }
        return null;
    }

    /**
     * Starts the "/details" action and carries the type as the "TYPE" extra, which onHandleIntent
     * requires before it does anything.
     */
    public static void requestDetails(Context context, String type) {
        final Intent serviceIntent = new Intent(context, UtilityService.class);
        serviceIntent.setAction("/details");
        AppUtils.logMessage(null, " ADD EXTRA: " + type);
        serviceIntent.putExtra("TYPE", type);
        context.startService(serviceIntent);
    }

    /**
     * A null list on the application object means cards were never loaded. An empty but non-null
     * list goes straight to sendDetailsToWearable, which then publishes nothing because no images
     * are collected.
     */
    public void sendCardDetails(Context context) {
        final ArrayList<GenericCardModel> cards = ((ApplicationManager)
                context.getApplicationContext()).getGenericCards();
        if (cards == null) {
            this.detailsRequested = true;
            loadCardsIfOnline();
        } else {
            sendDetailsToWearable(context, cards);
        }
    }

    /**
     * Uses its own local client rather than the field, and disconnects it at the end whatever the
     * outcome. The connection is started before the images are loaded, but its result is checked
     * only afterwards.
     */
    private void sendDetailsToWearable(Context context, ArrayList<GenericCardModel> cards) {
        final GoogleApiClient client = new GoogleApiClient.Builder(context)
            .addApi(Wearable.API)
            .build();

        final ConnectionResult connectionResult =client
                .blockingConnect(10, TimeUnit.SECONDS);

        int cardsCount = cards.size();
        final ArrayList<DataMap> cardList = new ArrayList<DataMap>(cardsCount);

        for (int i = 0; i < cardsCount; i++) {
            final GenericCardModel card = cards.get(i);
            // Cards without a front face are skipped, so they never appear in the details list.
            if (card.getFrontCard() == null) {
                continue;
            }
            Bitmap cardImage = null;
            try {
                // get() blocks until Glide has loaded the image at 640 by 400. The SOURCE strategy
                // caches the downloaded original on disk.
                cardImage = Glide.with(context)
                        .load(card.getFrontCard().getImg())
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(640,400)
                        .get();
            } catch (InterruptedException | ExecutionException e) {
                // On a load error cardImage stays null and the card is left out of the list.
                AppUtils.logMessage(null, "Exception loading bitmap from network " + e.getMessage());
            }

            if (cardImage != null) {
                DataMap cardMap = new DataMap();
                cardMap.putString("CARD_ID", card.getIdTarjeta());
                cardMap.putAsset("CARD_IMAGE", AppUtils.bitmapToAsset(cardImage));
                cardList.add(cardMap);
            }
        }

        // Publishes only when the connection succeeded and at least one image was collected. For
        // example, three cards of which one lacks a front and one fails to load publish a single
        // entry.
        if (connectionResult.isSuccess() && client.isConnected() && cardList.size() > 0) {
            PutDataMapRequest dataMap = PutDataMapRequest.create("/details");
            dataMap.getDataMap().putString("DETAILS_TYPE", detailsType);
            dataMap.getDataMap().putDataMapArrayList("DETAILS_CARD", cardList);
            // The timestamp makes each data item differ, so a repeated send with identical cards
            // still counts as a change on the wearable side.
            dataMap.getDataMap().putLong("extra_timestamp", new Date().getTime());
            PutDataRequest request = dataMap.asPutDataRequest();
            // setUrgent asks the Data Layer to deliver the item right away instead of batching it.
            request.setUrgent();
            DataApi.DataItemResult result =
                    Wearable.DataApi.putDataItem(client, request).await();
            if (!result.getStatus().isSuccess()) {
                AppUtils.logMessage(null, String.format("Error sending data using DataApi (error code = %d)",
                        result.getStatus().getStatusCode()));
            } else {
                AppUtils.logMessage(null, "Envío de datos de detalles de tarjeta [OK]");
            }
        } else {
            // Log an error
            Log.e(TAG, String.format("Failed to connect to GoogleApiClient (error code = %d)",
                    connectionResult.getErrorCode()));
        }
        // Disconnecting here also covers the failed-connection and empty-list branches.
        client.disconnect();
    }

    /**
     * Runs on a new thread because the await calls block. It sends the same payload under the same
     * path to every connected node, and the per-node results are not checked. It uses the
     * googleApiClient field, so connectAndSendCards must have connected it first.
     */
    private void sendMessage( final String path, final byte[] data ) {
        AppUtils.logMessage(null, "["+path+"] sendingMessage: " + data.toString());
        new Thread( new Runnable() {
            @Override
            public void run() {
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
                for (Node node : nodes.getNodes()) {
                    MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage( googleApiClient, node.getId(), path, data ).await();
                }
            }
        }).start();
    }

}
