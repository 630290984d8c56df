/*
 * Receives FCM data messages, copies them into a Bundle and routes each one by its content.
 * processMessage opens a Realm instance, reads preferences and registers on the app's event bus. A
 * top-level "message" key is rebroadcast as a card-validation event. A JSON "datos" payload is
 * routed on its "to" field to chat storage, screen launches, product sync or notifications, and
 * flat keys with a "codc" code open the payment-confirmation or linking screens. The show methods
 * build notifications: on API 26+ they use a shared channel, below it legacy builders. The chat
 * methods store messages in the Realm that processMessage opened, and the context, appManager,
 * chatRealm and sharedPreferences fields set in onMessageReceived and processMessage must be
 * filled before any of these helpers run.
 */
package com.pellavo.paythunderexpress.fcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pellavo.mobile.sdk.service.config.ServerInfo;
import com.pellavo.paythunderexpress.AceptarPago;
import com.pellavo.paythunderexpress.AceptarPagoCompat;
import com.pellavo.paythunderexpress.ApplicationManager;
import com.pellavo.paythunderexpress.BBDD.DBOperations;
import com.pellavo.paythunderexpress.ChatWeb;
import com.pellavo.paythunderexpress.CompruebaPremioActivity;
import com.pellavo.paythunderexpress.FriendsActivity;
import com.pellavo.paythunderexpress.ImprimirTicketNEW;
import com.pellavo.paythunderexpress.ListaTarjetasActivityFINAL;
import com.pellavo.paythunderexpress.NextActionActivity;
import com.pellavo.paythunderexpress.P2PWebview;
import com.pellavo.paythunderexpress.PushNotificationService;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.SearchOffersActivity;
import com.pellavo.paythunderexpress.Vincular;
import com.pellavo.paythunderexpress.VincularCompat;
import com.pellavo.paythunderexpress.WebViewActivity;
import com.pellavo.paythunderexpress.holder.StringBox;
import com.pellavo.paythunderexpress.model.ChatMessage;
import com.pellavo.paythunderexpress.model.ChatUser;
import com.pellavo.paythunderexpress.helper.NavigationHelper;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.pellavo.paythunderexpress.util.ProductOfferSync;
import com.pellavo.paythunderexpress.util.RetrofitFactory;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles incoming FCM push messages.
 */
public class MyFcmListenerService extends FirebaseMessagingService {

    /** Log tag. */
    public final String logTag = PushNotificationService.class.getName();

    /**
     * Application object cast in processMessage. showTotdNotification and handleChatPush read it,
     * so they rely on processMessage having run first for the current message.
     */
    private ApplicationManager appManager;
    private NotificationManager notificationManager = null;
    /**
     * Set to this service in onMessageReceived. Intents and builders in the show methods use it as
     * their Context, so a call path that skips onMessageReceived leaves it null.
     */
    private Context context = null;

    /**
     * Opened per message in processMessage and used for chat storage and pending-message queries.
     * It is closed at the end of processMessage, also when a branch returns early.
     */
    private Realm chatRealm;

    /**
     * SharedPreferences. Object to store and retrieve app data.
     * Set in processMessage().
     */
    private SharedPreferences sharedPreferences = null;

    /**
     * Entry point for each FCM message: logs sender and payload, flattens the string data map into
     * a Bundle and hands it to processMessage, which does all routing. Notification fields of the
     * RemoteMessage are not read here.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        this.context = MyFcmListenerService.this;

        String from = message.getFrom();
        Map<String,String> dataMap = message.getData();

        AppUtils.logMessage("#####", "MENSAJE RECIBIDO #######");
        AppUtils.logMessage("#####FROM", from);
        // The logged map text includes every key and value of the payload, including the whole
        // JSON carried in "datos".
        AppUtils.logMessage("#####DATA", dataMap.toString());

        Bundle data = new Bundle();

        // Every data value is a String, so putString keeps the payload unchanged; processMessage
        // reads it back with getString, where an absent key yields null.
        for (Map.Entry<String, String> entry: dataMap.entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }

        processMessage(data);
    }

    /**
     * Sets up per-message state in a fixed order: Application cast, Realm, preferences, then bus
     * registration. After that it routes the message. The finally block undoes the Realm and bus
     * steps on each exit, by return or by exception. Exceptions outside the inner JSON try are not
     * caught here and propagate after that cleanup.
     */
    protected void processMessage(Bundle extras) {
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The cast needs the app's Application class to be ApplicationManager; any other class
        // throws ClassCastException here, before the Realm is opened or the try begins.
        this.appManager = (ApplicationManager)getApplicationContext();
        // Realm instances belong to the thread that opened them and must be closed there. This one
        // stays open through the whole routing because handleChatPush and showChatNotification use
        // it; the finally block closes it.
        chatRealm = Realm.getDefaultInstance();
        // Same preferences file as the local lookup further down. loadLargeIcon reads chat avatar
        // URLs through this field, so chat notifications depend on this assignment.
        sharedPreferences = getSharedPreferences("preferences", MODE_PRIVATE);

        // Bus registration lasts only while this one message is processed; the matching unregister
        // sits in the finally block.
        ApplicationManager.appHelper.register(this);

        try {
        // Only extras.isEmpty() varies from message to message. The comparisons between library
        // constants and a literal give the same result on every call, so in practice an empty data
        // map skips all routing and goes straight to cleanup.
        if(!extras.isEmpty() && !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals("gcm") && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals("gcm")) {
            // Also compares a library constant with a literal, so the outcome is fixed for every
            // message rather than read from extras.
            if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals("gcm")){
                String message = extras.getString("message");
                String alias = extras.getString("alias");
                // A top-level "message" key is handled apart from the "datos" routing below, so
                // both can run for the same push.
                if (message != null) {
                    // Card validation is only forwarded while the user is interacting with the app.
                    if (isUserInteracting()) {
                        // The broadcast carries alias and message under the action
                        // "evento_autorizacion". The alias is null when the payload has no "alias"
                        // key.
                        Intent intent = new Intent();
                        intent.setAction("evento_autorizacion");
                        intent.putExtra("alias", alias);
                        intent.putExtra("message", message);
                        // setPackage limits delivery to receivers inside this app's own package.
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    } else {
                        Log.e(logTag, "WARNING! Received card validation with NO user interaction!!!");
                    }
                }

                SharedPreferences sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                // Everything below needs a stored terminal id. Without one the push is only logged
                // by the wtf call in the else branch, although the card-validation broadcast above
                // has already gone out.
                if (sharedPreferences.getString("terminal_id", null) != null) {
                    // JSON-encoded payload whose "to" field picks the branch. When it is absent,
                    // processing goes straight to the flat-key handling after the JSON block.
                    String datos = extras.getString("datos");

                    if (datos != null) {
                        // Any failure inside this try ends up in the catch at its end, which only
                        // logs it. Failures include a missing required key, a JSON value of
                        // another type than a cast expects, or a NumberFormatException from a chat
                        // id. Processing then continues with the flat-key section instead of
                        // returning.
                        try {
                            JSONObject jobj = new JSONObject(datos);
                            // The cast needs "to" to be a JSON string. A number there throws
                            // ClassCastException, which is handled like any other failure in this
                            // block.
                            String tipo = (String) jobj.get("to");

                            Log.e("****PUSH TIPO****", " " + tipo);

                            /**************** CUANDO EL TIPO ES UN CHAT ****************/
                            if (tipo.equals("chat")) {
                                // The "current_chat_user" preference decides chat handling. Null
                                // stores the message and notifies. A value equal to this push's
                                // id_chat posts "updateChat" with no storage or notification.
                                // "viewing_chats_lists" posts "updateChatList" and plays a sound.
                                // Any other value stores and notifies. Example: stored "42" with
                                // id_chat 42 gives updateChat; stored "17" gives handleChatPush.
                                Log.e("### Datos del mensaje", jobj.toString());
                                String currentChat = sharedPreferences.getString("current_chat_user", null);

                                //Miramos si es NULL es porque no hay chat activo
                                if (currentChat == null) {
                                    Log.e("####Push", "No hay un CHAT activo en FOREGROUND");
                                    // Every return inside these branches still runs the Realm
                                    // close and the bus unregister in the finally block.
                                    handleChatPush(jobj);
                                    // Each chat case returns, so a chat push reaches the flat-key
                                    // section only when handleChatPush throws before its return.
                                    return;
                                } else {
                                    String pushChat;
                                    // toString turns a numeric id into text, so 42 becomes "42"
                                    // and can be compared with the stored preference string. A
                                    // missing "id_chat" throws JSONException, which the catch
                                    // below handles.
                                    String chatid = jobj.get("id_chat").toString();

                                    Log.e("###Current_ID", currentChat);
                                    Log.e("###Chat_ID", chatid);

                                    if (chatid == null) {
                                        Log.e("###Push", "Falta el parámetro -idChat-");
                                        handleChatPush(jobj);
                                        return;
                                    } else {
                                        // Matches only on identical text, so "042" and "42" are
                                        // treated as different chats.
                                        if (currentChat.equals(chatid)) {
                                            pushChat = "updateChat";
                                            // Bus subscribers for StringBox receive "updateChat".
                                            // This branch does not store the incoming message in
                                            // Realm.
                                            ApplicationManager.appHelper.post(new StringBox(pushChat));

                                            Log.e("####Push", "Estoy en el chat del mensaje");
                                            return;
                                        } else {
                                            if (currentChat.equals("viewing_chats_lists")) {
                                                pushChat = "updateChatList";
                                                // The chat list gets "updateChatList" and only the
                                                // sound plays. No notification is posted and nothing
                                                // is stored here.
                                                ApplicationManager.appHelper.post(new StringBox(pushChat));
                                                playDefaultRingtone();
                                                Log.e("####Push", "Estoy en el listado de chats");
                                                return;
                                            } else {
                                                Log.e("####Push", "Estoy chateando en otra conversación");
                                                handleChatPush(jobj);
                                                return;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // cvt: res "0" opens the card list with the six required fields
                                // plus any of "a", "tf" and "tf.cc" that are present. Any other
                                // res opens offer search with result 0. A missing required key
                                // throws JSONException before any screen starts.
                                if (tipo.equals("cvt")) {
                                    String at = (String) jobj.get("at");
                                    String res = (String) jobj.get("res");
                                    String tar = (String) jobj.get("tar");
                                    String edm = (String) jobj.get("edm");
                                    String eda = (String) jobj.get("eda");
                                    String idt = (String) jobj.get("idt");

                                    // String comparison on res: "0" passes, and a JSON number 0
                                    // would already have failed the String cast above.
                                    if (res.equals("0")) {
                                        Intent mainPage_Intent = new Intent(context, ListaTarjetasActivityFINAL.class);
                                        // Starting an activity from a Service context needs
                                        // FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP also removes the
                                        // activities above an existing instance of the target.
                                        mainPage_Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mainPage_Intent.putExtra("at", at);
                                        mainPage_Intent.putExtra("res", res);
                                        mainPage_Intent.putExtra("tar", tar);
                                        mainPage_Intent.putExtra("edm", edm);
                                        mainPage_Intent.putExtra("eda", eda);
                                        mainPage_Intent.putExtra("idt", idt);

                                        if (jobj.has("a")) {
                                            mainPage_Intent.putExtra("a", (String) jobj.get("a"));
                                        }

                                        if (jobj.has("tf")) {
                                            mainPage_Intent.putExtra("tf", (String) jobj.get("tf"));
                                        }

                                        if (jobj.has("tf.cc")) {
                                            mainPage_Intent.putExtra("tf.cc", (String) jobj.get("tf.cc"));
                                        }

                                        ApplicationManager ESDKp = (ApplicationManager) getApplicationContext();
                                        // The loading flag is set on the Application before the
                                        // activity starts, so the screen can read it when it
                                        // opens.
                                        ESDKp.setLoading(true);

                                        startActivity(mainPage_Intent);
                                        return;
                                    } else {
                                        Intent mainPage_Intent = new Intent(context, SearchOffersActivity.class);
                                        mainPage_Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                                        Bundle b = new Bundle();
                                        // Offer search gets result 0 for every res value other
                                        // than "0".
                                        b.putInt("result", 0);
                                        mainPage_Intent.putExtras(b);

                                        startActivity(mainPage_Intent);
                                        return;
                                    }

                                } else {
                                    // cop: com, ido, top, imp, fec, mo, obs and op.status must all
                                    // be JSON strings; auth.code, auth.date, auth.hour and
                                    // service.id are copied only when present. Keys are renamed to
                                    // the extras the ticket screen reads, so "imp" becomes
                                    // "importe".
                                    if (tipo.equals("cop")) {
                                        Bundle extrasMessage = new Bundle();
                                        // control "origin_push" marks this ticket-screen launch as
                                        // coming from a push.
                                        extrasMessage.putString("control", "origin_push");
                                        extrasMessage.putString("comercio", (String) jobj.get("com"));
                                        extrasMessage.putString("idoperacion", (String) jobj.get("ido"));
                                        extrasMessage.putString("tipooperacion", (String) jobj.get("top"));
                                        extrasMessage.putString("importe", (String) jobj.get("imp"));
                                        extrasMessage.putString("fecha", (String) jobj.get("fec"));
                                        extrasMessage.putString("divisa", (String) jobj.get("mo"));
                                        extrasMessage.putString("observaciones", (String) jobj.get("obs"));

                                        if (jobj.has("auth.code")) {
                                            extrasMessage.putString("auth.code", (String) jobj.get("auth.code"));
                                        }

                                        if (jobj.has("auth.date")) {
                                            extrasMessage.putString("auth.date", (String) jobj.get("auth.date"));
                                        }

                                        if (jobj.has("auth.hour")) {
                                            extrasMessage.putString("auth.hour", (String) jobj.get("auth.hour"));
                                        }

                                        extrasMessage.putString("op.status", (String) jobj.get("op.status"));

                                        if (jobj.has("service.id")) {
                                            // service.id must be a JSON integer within int range.
                                            // 3 works, while "3", 3.5 or a value large enough to
                                            // parse as Long throw ClassCastException, and the
                                            // ticket screen is not opened.
                                            extrasMessage.putInt("service.id", (Integer) jobj.get("service.id"));
                                        }

                                        // Lanzamos la actividad de Imprimir Ticket
                                        Intent mainPage_Intent = new Intent(context, ImprimirTicketNEW.class);
                                        // Only NEW_TASK is set here, unlike the cvt launches, so
                                        // activities above an existing ticket screen are not
                                        // cleared.
                                        mainPage_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mainPage_Intent.putExtras(extrasMessage);

                                        startActivity(mainPage_Intent);
                                        return;
                                    } else {
                                        // pt.req does nothing in this service and, having no
                                        // return, continues to the flat-key section.
                                        if (tipo.equals("pt.req")) {
                                            // Este tipo no se gestiona aquí
                                        } else if (tipo.equals("pt.req.sound")) {
                                            // pt.req.sound: com and pro are optional and passed as
                                            // null when absent; ProductOfferSync receives them
                                            // together with this service's context.
                                            String com = null;
                                            if (jobj.has("com")) {
                                                com = jobj.getString("com");
                                            }

                                            String pro = null;
                                            if (jobj.has("pro")) {
                                                pro = jobj.getString("pro");
                                            }

                                            // Si el mensaje va con usuario específico solo se atiende si coincide
                                            if (jobj.has("u")) {
                                                // With "u" present the sync runs only when it equals
                                                // the session email. Without "u" it runs for whoever
                                                // is signed in.
                                                ApplicationManager appManager = (ApplicationManager) getApplicationContext();
                                                String keyUser = jobj.getString("u");
                                                // contentEquals compares exactly, letter case
                                                // included.
                                                if (appManager.getSessionManager().getEmail().contentEquals(keyUser)) {
                                                    ProductOfferSync productOfferSync = new ProductOfferSync(context, com, pro);
                                                    productOfferSync.fetchProduct();
                                                }
                                            } else {
                                                ProductOfferSync productOfferSync = new ProductOfferSync(context, com, pro);
                                                productOfferSync.fetchProduct();
                                            }
                                        } else {
                                            /**************** CUANDO EL TIPO ES UN PEDIDO VISUALIZAR AMIGOS ****************/
                                            if (tipo.equals("friends")) {
                                                // friends: a missing title or body defaults to an
                                                // empty string here, while in sm and totd it stays
                                                // null.
                                                String m_title = "";
                                                if (jobj.has("m.title")) {
                                                    m_title = jobj.getString("m.title");
                                                }

                                                String m_body = "";
                                                if (jobj.has("m.body")) {
                                                    m_body = jobj.getString("m.body");
                                                }

                                                Bundle strMail = new Bundle();
                                                strMail.putString("m.title", m_title);
                                                strMail.putString("m.body", m_body);
                                                // This branch and the other notification branches
                                                // have no return, so the flat-key section below
                                                // still runs for the same push.
                                                showFriendsNotification(strMail);

                                            } else {
                                                // sm: reads the optional m.title, m.body, m, a, url
                                                // and ter. ter filters by terminal and u by user. A
                                                // push passing both filters becomes a bundle for
                                                // showMessageNotification, which may also run action
                                                // "a".
                                                if (tipo.equals("sm")) {
                                                    String m_title = null;
                                                    if (jobj.has("m.title")) {
                                                        m_title = jobj.getString("m.title");
                                                    }

                                                    String m_body = null;
                                                    if (jobj.has("m.body")) {
                                                        m_body = jobj.getString("m.body");
                                                    }

                                                    String m_sm = null;
                                                    if (jobj.has("m")) {
                                                        m_sm = jobj.getString("m");
                                                    }

                                                    String m_action = null;
                                                    if (jobj.has("a")) {
                                                        m_action = jobj.getString("a");
                                                    }

                                                    String m_url = null;
                                                    if (jobj.has("url")) {
                                                        m_url = jobj.getString("url");
                                                    }

                                                    String m_terminal = null;
                                                    if (jobj.has("ter")) {
                                                        m_terminal = jobj.getString("ter");

                                                        ApplicationManager appManager = (ApplicationManager) getApplicationContext();
                                                        // A "ter" value that differs from the session
                                                        // terminal id returns before any notification. A
                                                        // push without "ter" skips this check.
                                                        if (!appManager.getSessionManager().getTerminalId().contentEquals(m_terminal)) {
                                                            AppUtils.logMessage("####FCM List. Service"," Rechazo PUSH por no coincidir con el terminalId...");
                                                            return;
                                                        }
                                                    }

                                                    // Restringido el envío de PUSH por usuario
                                                    String keyUser = null;
                                                    if (jobj.has("u")) {
                                                        ApplicationManager appManager = (ApplicationManager) getApplicationContext();
                                                        keyUser = jobj.getString("u");
                                                        // When the email differs, nothing is shown and
                                                        // execution continues after the JSON block.
                                                        if (appManager.getSessionManager().getEmail().contentEquals(keyUser)) {
                                                            Bundle strMail = new Bundle();
                                                            strMail.putString("m.title", m_title);
                                                            strMail.putString("m.body", m_body);
                                                            if (m_url != null) {
                                                                strMail.putString("url", m_url);
                                                            }
                                                            if (keyUser != null) {
                                                                strMail.putString("u", keyUser);
                                                            }
                                                            if (m_sm != null) {
                                                                strMail.putString("m", m_sm);
                                                            }
                                                            if (m_action != null) {
                                                                strMail.putString("a", m_action);
                                                            }

                                                            showMessageNotification(strMail);
                                                        }
                                                    } else {
                                                        // No "u": the notification goes to whoever is signed
                                                        // in. keyUser is still null here, so no "u" extra is
                                                        // added.
                                                        Bundle strMail = new Bundle();
                                                        strMail.putString("m.title", m_title);
                                                        strMail.putString("m.body", m_body);
                                                        if (m_url != null) {
                                                            strMail.putString("url", m_url);
                                                        }
                                                        if (keyUser != null) {
                                                            strMail.putString("u", keyUser);
                                                        }
                                                        if (m_sm != null) {
                                                            strMail.putString("m", m_sm);
                                                        }
                                                        if (m_action != null) {
                                                            strMail.putString("a", m_action);
                                                        }

                                                        showMessageNotification(strMail);
                                                    }
                                                } else {
                                                    /**************** CUANDO EL TIPO ES UN PEDIDO VISUALIZAR TIP DEL DIA ****************/
                                                    if (tipo.equals("totd")) {

                                                        // totd: filters by "u" as sm does, but has no
                                                        // terminal or "m" fields. The bundle goes to
                                                        // showTotdNotification, which also stores it in
                                                        // Realm.
                                                        String m_title = null;
                                                        if (jobj.has("m.title")) {
                                                            m_title = jobj.getString("m.title");
                                                        }

                                                        String m_body = null;
                                                        if (jobj.has("m.body")) {
                                                            m_body = jobj.getString("m.body");
                                                        }

                                                        String m_action = null;
                                                        if (jobj.has("a")) {
                                                            m_action = jobj.getString("a");
                                                        }

                                                        String m_url = null;
                                                        if (jobj.has("url")) {
                                                            m_url = jobj.getString("url");
                                                        }

                                                        // Restringido el envío de PUSH por usuario
                                                        if (jobj.has("u")) {
                                                            ApplicationManager appManager = (ApplicationManager) getApplicationContext();
                                                            String keyUser = jobj.getString("u");
                                                            if (appManager.getSessionManager().getEmail().contentEquals(keyUser)) {
                                                                Bundle strMail = new Bundle();
                                                                strMail.putString("m.title", m_title);
                                                                strMail.putString("m.body", m_body);
                                                                if (m_url != null) {
                                                                    strMail.putString("url", m_url);
                                                                }
                                                                if (keyUser != null) {
                                                                    strMail.putString("u", keyUser);
                                                                }
                                                                if (m_action != null) {
                                                                    strMail.putString("a", m_action);
                                                                }

                                                                showTotdNotification(strMail);
                                                            }
                                                        } else {
                                                            Bundle strMail = new Bundle();
                                                            strMail.putString("m.title", m_title);
                                                            strMail.putString("m.body", m_body);
                                                            if (m_url != null) {
                                                                strMail.putString("url", m_url);
                                                            }
                                                            if (null != null) {
                                                                strMail.putString("u", null);
                                                            }
                                                            if (m_action != null) {
                                                                strMail.putString("a", m_action);
                                                            }

                                                            showTotdNotification(strMail);
                                                        }
                                                    } else {
                                                        // dna: copies the optional na.m, na.url, na.t and a
                                                        // into extras, opens NextActionActivity and returns.
                                                        // A value of a non-string type for any of them
                                                        // throws ClassCastException, and nothing opens.
                                                        if (tipo.equals("dna")) {
                                                            Bundle extrasMessage = new Bundle();
                                                            if (jobj.has("na.m")) {
                                                                extrasMessage.putString("na.m", (String) jobj.get("na.m"));
                                                            }

                                                            if (jobj.has("na.url")) {
                                                                extrasMessage.putString("na.url", (String) jobj.get("na.url"));
                                                            }

                                                            if (jobj.has("na.t")) {
                                                                extrasMessage.putString("na.t", (String) jobj.get("na.t"));
                                                            }

                                                            if (jobj.has("a")) {
                                                                extrasMessage.putString("a", (String) jobj.get("a"));
                                                            }

                                                            // Lanzamos la actividad NextAction
                                                            Intent mainPage_Intent = new Intent(context, NextActionActivity.class);
                                                            mainPage_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            mainPage_Intent.putExtras(extrasMessage);

                                                            startActivity(mainPage_Intent);
                                                            return;
                                                        /**************** CUANDO EL TIPO ES UN PEDIDO COMPROBAR PREMIO ****************/
                                                        } else {
                                                            // cc: the bundle holds only "c.code", and only when
                                                            // it is present; an empty bundle still produces the
                                                            // prize notification.
                                                            if (tipo.equals("cc")) {
                                                                Bundle strMail = new Bundle();

                                                                if (jobj.has("c.code")) {
                                                                    strMail.putString("c.code", (String) jobj.get("c.code"));
                                                                }

                                                                showPrizeNotification(strMail);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Logs only the exception message. Steps already done, such as a
                            // stored chat message, are not undone, and processing continues with
                            // the flat-key section.
                            Log.e("Exception", " " + e.getMessage());
                        }
                    }

                    // Flat keys read straight from the push data. This section runs when "datos"
                    // is absent, when a JSON branch finished without returning, or after the catch
                    // above; the code in "codc" decides what happens.
                    String tipoOperacion = extras.getString("to");
                    String idoperacion = extras.getString("ido");
                    String fecha = extras.getString("fec");
                    String importe = extras.getString("imp");
                    String comercio = extras.getString("com");
                    String listatarjetas = extras.getString("tar");
                    String listatarjetas_dto = extras.getString("tarDto");
                    String divisa = extras.getString("mo");
                    String notificacion = extras.getString("notificacion");
                    String control = extras.getString("codc");
                    String precio = extras.getString("precio");
                    String nAutorizacion = extras.getString("numtarjeta");
                    String codigoau = extras.getString("codigoau");
                    String nombreProducto = extras.getString("nombreproduc");
                    String numeroTarjeta = extras.getString("nombreproduc");
                    String horatransaccion = extras.getString("hora");
                    String observaciones = extras.getString("obs");
                    String listaccc = extras.getString("cue");
                    String u = extras.getString("em");
                    String idt_holo = extras.getString("idt_holo");
                    String traspasoEntreCuentas_TO = extras.getString("TO");
                    String traspasoEntreCuentas_CV = extras.getString("CV");

                    // Only "111" and "222" are handled; any other or missing code ends processing
                    // with no further action.
                    if (control != null){
                        if ((control.contentEquals("111"))){ //control 111: pedir confirmación de pago
                            // An operation type of "Tarjeta" gets no confirmation here; every
                            // other type continues.
                            if (!tipoOperacion.contentEquals("Tarjeta")){
                                Bundle extrasMessage = new Bundle();
                                extrasMessage.putString("comercio", comercio);
                                extrasMessage.putString("idoperacion", idoperacion);
                                extrasMessage.putString("tipooperacion", tipoOperacion);
                                extrasMessage.putString("importe", importe);
                                extrasMessage.putString("fecha", fecha);
                                extrasMessage.putString("divisa", divisa);
                                extrasMessage.putString("idoperacion", idoperacion);
                                extrasMessage.putString("listatarjetas", listatarjetas);
                                extrasMessage.putString("listatarjetas_dto", listatarjetas_dto);
                                extrasMessage.putString("listaccc", listaccc);
                                extrasMessage.putString("observaciones", observaciones);

                                // Stored user name, with "" as fallback, passed to the payment
                                // screen as extra "u".
                                String usuario = sharedPreferences.getString("usuario", "");
                                if (usuario != null){
                                    extrasMessage.putString("u", usuario);
                                }
                                else{
                                    usuario = "";
                                }

                                // The push is accepted when it names no user ("em" absent), names
                                // the stored user, or no user is stored. Example: stored "userA"
                                // with em "userB" is rejected; stored "" with em "userB" is
                                // accepted.
                                if ((u == null || usuario.equals(u)) || usuario.equals("")) {
                                    // Esto es un parche para evitar que nos lleguen varias push con un mismo identificador de operación
                                    if (this.appManager.getTips().contains(idoperacion)) {
                                        return;
                                    }
                                    // The id is recorded before dispatch, so a repeat push with
                                    // the same ido returns at the check above for as long as this
                                    // collection keeps it.
                                    this.appManager.getTips().add(idoperacion);

                                    // When the app is not ready, the confirmation screen is
                                    // launched directly. When it is ready, the "push_aceptar_pago"
                                    // broadcast lets the running app handle the request instead.
                                    if (!appManager.isReady()) {
                                        Intent mainPage_Intent;
                                        // API levels below 23 get the Compat variant of the
                                        // screen; 23 and above get the regular one.
                                        if (Build.VERSION.SDK_INT < 23) {
                                            mainPage_Intent = new Intent(context, AceptarPagoCompat.class);
                                        } else {
                                            mainPage_Intent = new Intent(context, AceptarPago.class);
                                        }

                                        mainPage_Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mainPage_Intent.putExtras(extrasMessage);
                                        startActivity(mainPage_Intent);
                                        return;
                                    } else {
                                        Intent responseIntent = new Intent("push_aceptar_pago");
                                        responseIntent.putExtras(extrasMessage);
                                        responseIntent.setPackage(getPackageName());
                                        sendBroadcast(responseIntent);
                                    }
                                }
                            }
                        }else if (control.contentEquals("222") ){ //control 222: vinculación
                            // 222: linking request. Opens Vincular or VincularCompat by API level
                            // with the operation, card list, "em" user and idt_holo, with no user
                            // or duplicate check.
                            Bundle extrasMessage = new Bundle();
                            extrasMessage.putString("comercio", comercio);
                            extrasMessage.putString("idoperacion", idoperacion);
                            extrasMessage.putString("tipooperacion", tipoOperacion);
                            extrasMessage.putString("fecha", fecha);
                            extrasMessage.putString("idoperacion", idoperacion);
                            extrasMessage.putString("listatarjetas", listatarjetas);
                            extrasMessage.putString("u", u);
                            extrasMessage.putString("idt_holo", idt_holo);

                            Intent mainPage_Intent;
                            if (Build.VERSION.SDK_INT < 23) {
                                mainPage_Intent = new Intent(context, VincularCompat.class);
                            } else {
                                mainPage_Intent = new Intent(context, Vincular.class);
                            }

                            mainPage_Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            mainPage_Intent.putExtras(extrasMessage);
                            startActivity(mainPage_Intent);
                            return;
                        }
                    }
                } else {
                    Log.wtf(logTag, "A push arrived and the terminal is NOT registered correctly!");
                }
            }
        }
        } finally {
        // close can throw IllegalStateException, for example when called from another thread.
        // Catching it lets the unregister below still run.
        try {
            chatRealm.close();
        } catch (IllegalStateException e) {}

        // Pairs with the register call at the start of processMessage. It is reached also when a
        // branch returned early.
        ApplicationManager.appHelper.unregister(this);
        }
    }

    /**
     * Returns the Application's initialized flag. The card-validation broadcast in processMessage
     * depends on this result.
     */
    public boolean isUserInteracting() {
        ApplicationManager appManager = (ApplicationManager) getApplicationContext();
        return appManager.isInitialized();
    }

    /**
     * Posts a notification that opens WebViewActivity with the bundle plus go_to_main=true, then
     * runs action "a" at once through NavigationHelper, whether or not the user taps. On API 26+
     * it sets up the shared channel and posts under id 1; below that it posts under a timestamp
     * id.
     */
    public void showMessageNotification(Bundle strMail) {
        AppUtils.logMessage(null, "mandarNotificacionShowMessage");

        String m_title = strMail.getString("m.title");
        String m_body = strMail.getString("m.body");

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        CharSequence contentTitle = m_title;
        CharSequence contentText = m_body;
        Intent notificationIntent1 = new Intent(context, WebViewActivity.class);
        // go_to_main is added to the Bundle the caller passed, before that bundle is copied into
        // the intent.
        strMail.putBoolean("go_to_main", true);
        notificationIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent1.putExtras(strMail);
        // Android matches pending intents by request code and intent, not by extras. With request
        // code 0 and FLAG_UPDATE_CURRENT, each new message notification therefore updates the
        // extras of the earlier one, and tapping an older notification opens the newest bundle.
        PendingIntent contentIntent1 = PendingIntent.getActivity(context, 0, notificationIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
        // A null manager skips posting, but the action at the end still runs.
        if (mNotificationManager != null) {

            // Timestamp-based id; only the pre-26 branch posts with it.
            int notID = getNotificationId();

            if (Build.VERSION.SDK_INT >= 26) {
                AppUtils.logMessage(null, "mandarNotificacionShowMessage. Es >= Oreo...");

                String NOTIFICATION_CHANNEL_ID = "pellavo_channel";
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                String channelName = "My Notifications";
                String channelDescription = "Channel PellaVo";

                int importance = NotificationManager.IMPORTANCE_HIGH;

                // Creating a channel whose id already exists leaves its importance, lights and
                // vibration unchanged and only updates name and description, so edits to those
                // settings reach only installs where the channel is new.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
                notificationChannel.setDescription(channelDescription);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);

                // Fixed id 1 on this path: each notification posted here replaces whatever is
                // shown under id 1, including notifications from the totd, friends, prize and
                // chat-summary methods.
                int NOTIFICATION_ID = 1;

                notificationManager.notify(
                        NOTIFICATION_ID,
                        new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)

                                .setVibrate(new long[]{0, 100, 100, 100, 100, 100})
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

                                .setSmallIcon(R.drawable.pt_notification)
                                .setContentTitle(m_title)
                                .setTicker(m_title)
                                .setAutoCancel(true)
                                .setContentIntent(contentIntent1)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(m_body))
                                .setContentText(m_body + " (" + getApplicationContext().getResources().getString(R.string.app_name) + ")")
                                .build()
                );
            } else {
                AppUtils.logMessage(null, "mandarNotificacionShowMessage. Es < Oreo...");

                // Pre-26 path: with no channel, priority HIGH, default sound, vibration and a
                // green light are set on the builder itself.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setContentTitle(contentTitle)
                        .setTicker(contentTitle)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                        .setContentText(contentText + " (" + getApplicationContext().getResources().getString(R.string.app_name) + ")")
                        .setVibrate(new long[]{100, 100, 200, 300})
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setAutoCancel(true)
                        .setLights(Color.GREEN, 300, 1000)
                        .setContentIntent(contentIntent1)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
                mBuilder.setSmallIcon(R.drawable.pt_notification);
                mNotificationManager.notify(notID, mBuilder.build());
            }
        }

        // The action runs right after posting, with the service as context.
        String action = strMail.getString("a");
        if (action != null) {
            NavigationHelper.runAction(action, context);
        }
    }

    /**
     * Marks tip-of-the-day on the Application and stores title, body, url and the formatted
     * current time as a ServerInfo row. It then posts a notification that opens P2PWebview with
     * the bundle. Needs the appManager field set by processMessage.
     */
    public void showTotdNotification(Bundle strMail) {
        appManager.setTipOfTheDay(true);

        String m_title = strMail.getString("m.title");
        String m_body = strMail.getString("m.body");
        String m_url = strMail.containsKey("url") ? strMail.getString("url") : null;

        // A Realm instance separate from chatRealm, opened and closed within this method.
        Realm r = Realm.getDefaultInstance();
        ServerInfo firstRunInfo = new ServerInfo();
        firstRunInfo.setFirstValue(m_title);
        firstRunInfo.setSecondValue(m_body);
        firstRunInfo.setThirdValue(m_url);
        firstRunInfo.setFourthValue(DateUtils.formatNow());

        r.beginTransaction();
        // copyToRealm writes a managed copy; the local ServerInfo object stays unmanaged.
        r.copyToRealm(firstRunInfo);
        r.commitTransaction();

        r.close();

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        CharSequence contentTitle = m_title;
        CharSequence contentText = m_body;
        Intent notificationIntent1 = new Intent(context, P2PWebview.class);
        notificationIntent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        notificationIntent1.putExtras(strMail);
        // FLAG_ONE_SHOT makes the pending intent usable once. The timestamp request code keeps it
        // apart from earlier tip intents, unless two calls produce the same value.
        PendingIntent contentIntent1 = PendingIntent.getActivity(context, getNotificationId(), notificationIntent1, PendingIntent.FLAG_ONE_SHOT);
        if (mNotificationManager != null) {

            // A second getNotificationId call, separate from the request code above; only the
            // pre-26 branch posts with it.
            int notificationId = getNotificationId();

            if (Build.VERSION.SDK_INT >= 26) {
                AppUtils.logMessage(null, "mandarNotificacionTOTD. Es >= Oreo...");

                String NOTIFICATION_CHANNEL_ID = "pellavo_channel";
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                String channelName = "My Notifications";
                String channelDescription = "Channel PellaVo";

                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
                notificationChannel.setDescription(channelDescription);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);

                // Same fixed id 1 as showMessageNotification, so on API 26+ the two replace each
                // other.
                int NOTIFICATION_ID = 1;

                notificationManager.notify(
                        NOTIFICATION_ID,
                        new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)

                                .setVibrate(new long[]{0, 100, 100, 100, 100, 100})
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

                                .setSmallIcon(R.drawable.pt_notification)
                                .setContentTitle(m_title)
                                .setTicker(m_title)
                                .setAutoCancel(true)
                                .setContentIntent(contentIntent1)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(m_body))
                                .setContentText(m_body + " (" + getApplicationContext().getResources().getString(R.string.app_name) + ")")
                                .build()
                );
            } else {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setContentTitle(contentTitle)
                        .setTicker(contentTitle)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                        .setContentText(contentText + " (" + getApplicationContext().getResources().getString(R.string.app_name) + ")")
                        .setVibrate(new long[]{100, 100, 200, 300})
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setAutoCancel(true)
                        .setLights(Color.GREEN, 300, 1000)
                        .setContentIntent(contentIntent1)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
                mBuilder.setSmallIcon(R.drawable.pt_notification);
                mNotificationManager.notify(notificationId, mBuilder.build());
            }
        }

        String action = strMail.getString("a");
        if (action != null) {
            NavigationHelper.runAction(action, context);
        }
    }

    /**
     * Posts a notification that opens FriendsActivity. API 26+ uses the shared channel and id 1.
     * Below that it builds a framework Notification, or a compat one, sets vibration, sound, light
     * and flags on its public fields, and posts under a timestamp id.
     */
    @SuppressLint("NewApi")
    public void showFriendsNotification(Bundle strMail) {
        getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String m_title = strMail.getString("m.title");
        String m_body = strMail.getString("m.body");

        // Intent fired when the user taps the notification
        Intent intent = new Intent(context, FriendsActivity.class);
        // REORDER_TO_FRONT brings an existing FriendsActivity forward instead of stacking a new
        // instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(strMail);
        // Timestamp request code plus FLAG_ONE_SHOT gives each friends notification its own
        // single-use intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, getNotificationId(), intent, PendingIntent.FLAG_ONE_SHOT);

        Notification notification = null;

        if (Build.VERSION.SDK_INT >= 26) {
            AppUtils.logMessage(null, "mandarNotificacionInvitaAmigos. Es >= Oreo...");

            String NOTIFICATION_CHANNEL_ID = "pellavo_channel";
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = "My Notifications";
            String channelDescription = "Channel PellaVo";

            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);

            int NOTIFICATION_ID = 1;

            notificationManager.notify(
                    NOTIFICATION_ID,
                    new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)

                            .setVibrate(new long[]{0, 100, 100, 100, 100, 100})
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

                            .setSmallIcon(R.drawable.pt_notification)
                            .setContentTitle(m_title)
                            .setTicker(m_title)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(m_body))
                            .setContentText(m_body + " (" + getApplicationContext().getResources().getString(R.string.app_name) + ")")
                            .build()
            );
        } else {
            // API 16 to 25 try the framework builder first and fall back to the compat builder if
            // it throws; below 16 only the compat builder is used.
            if (Build.VERSION.SDK_INT >= 16) {

                try {
                    notification = new Notification.Builder(context)
                            .setContentTitle(m_title)
                            .setContentText(m_body)
                            .setSmallIcon(R.drawable.pt_notification)
                            .setContentIntent(pendingIntent)
                            .build();
                } catch (Throwable e) {
                    // Versiones compatibles
                    Log.wtf(logTag, "No deberia entrar aqui con API version: " + Build.VERSION.SDK_INT);
                    notification = new android.support.v4.app.NotificationCompat.Builder(context)
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.pt_notification)
                            .setTicker(getString(R.string.notif_recibida) + " " + getString(R.string.aplication_name))
                            .setContentTitle(m_title)
                            .setContentText(m_body)
                            .build();
                }
            } else {
                notification = new android.support.v4.app.NotificationCompat.Builder(context)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.pt_notification)
                        .setTicker(getString(R.string.notif_recibida) + " " + getString(R.string.aplication_name))
                        .setContentTitle(m_title)
                        .setContentText(m_body)
                        .build();
            }

            notification.vibrate = new long[]{100, 100, 200, 300}; //Pattern: Wait 100ms - vibrate 100ms - wait 200ms - vibrate 300ms
            notification.defaults = Notification.DEFAULT_SOUND; //Sonido por defecto.
            notification.ledARGB = 0xff00ff00; //Le decimos al led que se ponga verde.
            notification.ledOnMS = 300; //Tiempo en el que el led esta encendido (ms)
            notification.ledOffMS = 1000; // Tiempo en el que el led esta apagado (ms)
            // Assigning flags replaces any flags the builder set, and the next line adds
            // auto-cancel, so the result is show-lights plus auto-cancel.
            notification.flags = Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // A fresh getNotificationId value, so successive pre-26 friends notifications stack
            // instead of replacing each other.
            mNotificationManager.notify(getNotificationId(), notification);
        }
    }

    /**
     * Same structure as showFriendsNotification, but the title comes from app_name and the body
     * from push_premio instead of payload text. The bundle, holding "c.code", is passed to
     * CompruebaPremioActivity.
     */
    @SuppressLint("NewApi")
    public void showPrizeNotification(Bundle strMail) {
        getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String m_title = new String(getString(R.string.app_name));
        String m_body = new String(getString(R.string.push_premio));

        // Intent fired when the user taps the notification
        Intent intent = new Intent(context, CompruebaPremioActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtras(strMail);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, getNotificationId(), intent, PendingIntent.FLAG_ONE_SHOT);

        Notification notification = null;

        if (Build.VERSION.SDK_INT >= 26) {
            AppUtils.logMessage(null, "mandarNotificacionCompruebaPremio. Es >= Oreo...");

            String NOTIFICATION_CHANNEL_ID = "pellavo_channel";
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = "My Notifications";
            String channelDescription = "Channel PellaVo";

            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);

            int NOTIFICATION_ID = 1;

            notificationManager.notify(
                    NOTIFICATION_ID,
                    new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)

                            .setVibrate(new long[]{0, 100, 100, 100, 100, 100})
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

                            .setSmallIcon(R.drawable.pt_notification)
                            .setContentTitle(m_title)
                            .setTicker(m_title)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(m_body))
                            .setContentText(m_body + " (" + getApplicationContext().getResources().getString(R.string.app_name) + ")")
                            .build()
            );
        } else {
            if (Build.VERSION.SDK_INT >= 16) {

                try {
                    notification = new Notification.Builder(context)
                            .setContentTitle(m_title)
                            .setContentText(m_body)
                            .setSmallIcon(R.drawable.pt_notification)
                            .setContentIntent(pendingIntent)
                            .build();
                } catch (Throwable e) {
                    // Versiones compatibles
                    Log.wtf(logTag, "No deberia entrar aqui con API version: " + Build.VERSION.SDK_INT);
                    notification = new android.support.v4.app.NotificationCompat.Builder(context)
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.pt_notification)
                            .setTicker(getString(R.string.notif_recibida) + " " + getString(R.string.aplication_name))
                            .setContentTitle(m_title)
                            .setContentText(m_body)
                            .build();
                }
            } else {
                notification = new android.support.v4.app.NotificationCompat.Builder(context)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.pt_notification)
                        .setTicker(getString(R.string.notif_recibida) + " " + getString(R.string.aplication_name))
                        .setContentTitle(m_title)
                        .setContentText(m_body)
                        .build();
            }

            notification.vibrate = new long[]{100, 100, 200, 300}; //Pattern: Wait 100ms - vibrate 100ms - wait 200ms - vibrate 300ms
            notification.defaults = Notification.DEFAULT_SOUND; //Sonido por defecto.
            notification.ledARGB = 0xff00ff00; //Le decimos al led que se ponga verde.
            notification.ledOnMS = 300; //Tiempo en el que el led esta encendido (ms)
            notification.ledOffMS = 1000; // Tiempo en el que el led esta apagado (ms)
            notification.flags = Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            mNotificationManager.notify(getNotificationId(), notification);
        }
    }

    /***
     * Get the id of the message for precise multiple notifications
     *
     * @return int
     */
    public int getNotificationId() {
        // Parses the timestamp string into an int. Calls that see the same timestamp string return
        // the same id, and a string that is not numeric or exceeds int range throws
        // NumberFormatException.
        return Integer.valueOf(AppUtils.getShortTimestamp());
    }

    /**************************************************
     ****************WEB CHAT FUNCTIONS BEGIN****************
     **************************************************/

    private void handleChatPush(JSONObject jsonObject) {
        // Reads com, m.body, id_chat and url in that order, trimming each; the first missing key
        // throws and leaves it and every later field null. The message is stored in chatRealm only
        // when com, id_chat and url are all set, with the chat id as user, flagged notified and
        // stamped with the current time. It is then shown if the session allows offer
        // notifications.
        String url = null;
        AppUtils.logMessage("###Push", "manageWebChatNotification");
        String idChatMessage = null;
        String message = null;
        String comercio = null;
        try {
            comercio = jsonObject.getString("com").trim();
            message = jsonObject.getString("m.body").trim();
            idChatMessage = jsonObject.getString("id_chat").trim();
            url = jsonObject.getString("url").trim();
        } catch (JSONException e) {
            Log.e("Exception", " " + e.getMessage());
        }

        // Example: a payload lacking only "url" stores and shows nothing, because url stays null.
        if (comercio != null && idChatMessage != null && url != null) {
            if (message == null) message = "";
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setMessage(message);
            chatMessage.setUser(idChatMessage);
            // The notified flag is set before storing; showChatNotification then queries pending
            // messages through DBOperations.getNotifiedPendingMessages.
            chatMessage.setNotified(true);
            chatMessage.setTimestamp(new Date());

            // The chat id also fills the user's phone number field. DBOperations stores user and
            // message in the Realm opened by processMessage, which must still be open at this
            // point.
            ChatUser chatUser = new ChatUser(chatMessage);
            chatUser.setPhoneNumber(idChatMessage);

            DBOperations.storeMessageAndUser(chatRealm, chatUser);

            // Storing happens whatever this setting says; only the notification depends on it.
            if (appManager.getSessionManager().isShowOffersNotifications()) {
                showChatNotification(chatMessage, idChatMessage, url, comercio);
            }
        }
    }

    /**
     * Plays the default notification sound without posting anything. Any failure, such as
     * getRingtone returning null, is logged and ignored.
     */
    private void playDefaultRingtone() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(this, notification);
            r.play();
        } catch (Exception e) {
            Log.e("Exception", " " + e.getMessage());
        }
    }

    /**
     * Queries the notified pending messages from chatRealm. With more than one, it shows a grouped
     * view when all come from one chat and a summary across chats otherwise. Example: 3 pending
     * from chat 42 give grouped; 2 from 42 and 1 from 57 give summary. With one or none, it shows
     * a single notification for the current message.
     */
    private void showChatNotification(ChatMessage chatMessage, String idChat, String url, String title) {
        RealmResults<ChatMessage> messages = DBOperations.getNotifiedPendingMessages(chatRealm);

        if (messages.size() > 1) {
            if (DBOperations.areSameChatUserMessages(messages))
                showGroupedChatNotification(messages, idChat, url, title);
            else
                showChatsSummaryNotification(messages, idChat, url, title);
        } else {
            showSingleChatNotification(chatMessage, idChat, url, title);
        }
    }

    /**
     * Inbox-style summary across chats that opens ChatWeb for this push's chat. On API 26+ it is
     * posted as id 1, the id the non-chat notifications use; below that it uses 1002, shared with
     * the grouped and single chat paths.
     */
    private void showChatsSummaryNotification(RealmResults<ChatMessage> messages, String idChat, String url, String title) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, ChatWeb.class);
        // Long.valueOf needs a numeric chat id. "abc" throws NumberFormatException, which lands in
        // processMessage's JSON catch after the message has already been stored.
        intent.putExtra("idChat", Long.valueOf(idChat));
        intent.putExtra("url", url);
        intent.putExtra("titulo", title);

        // Request code 0 with FLAG_UPDATE_CURRENT: the three chat methods build the same ChatWeb
        // intent shape, so each new chat push updates the extras of one shared pending intent, and
        // a tap opens the latest chat.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
                .setBigContentTitle(getString(R.string.app_name) + " " + getString(R.string.title_activity_chat))
                .setSummaryText(messages.size() + " " + getString(R.string.new_messages));

        // One inbox line per pending message. The current push's title prefixes its own chat's lines.
        for (ChatMessage message : messages) {
            // Example: idChat "42" and title "Store": a message "Hi" from user "42" becomes
            // "Store: Hi", while a message "Ok" from "57" stays "Ok".
            inboxStyle.addLine((idChat.equals(message.getUser()) ? title + ": " : "") + message.getMessage());
        }

        if (Build.VERSION.SDK_INT >= 26) {
            AppUtils.logMessage(null, "showChatsSummaryNotification. Es >= Oreo...");

            String NOTIFICATION_CHANNEL_ID = "pellavo_channel";
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = "My Notifications";
            String channelDescription = "Channel PellaVo";

            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);

            int NOTIFICATION_ID = 1;

            notificationManager.notify(
                    NOTIFICATION_ID,
                    new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)

                            .setVibrate(new long[]{0, 100, 100, 100, 100, 100})
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

                            .setSmallIcon(R.drawable.pt_notification)
                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.title_activity_chat))
                            .setContentText(messages.size() + " " + getString(R.string.new_messages))
                            .setAutoCancel(true)
                            .setColor(getResources().getColor(R.color.primary_dark))
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setContentIntent(pendingIntent)
                            .setGroup("chat")
                            .setCategory(Notification.CATEGORY_MESSAGE)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setStyle(inboxStyle)
                            .setGroupSummary(true)
                            .build()
            );
        } else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.pt_notification)
                    .setContentTitle(getString(R.string.app_name) +
                            " " + getString(R.string.title_activity_chat))
                    .setContentText(messages.size() + " " + getString(R.string.new_messages))
                    .setAutoCancel(true)
                    .setColor(getResources().getColor(R.color.primary_dark))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pendingIntent)
                    .setGroup("chat")
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setStyle(inboxStyle)
                    .setGroupSummary(true);

            mNotificationManager.notify(1002, mBuilder.build());
        }
    }

    /**
     * All pending messages belong to one chat. The title is this push's commerce name, every
     * message becomes an inbox line, and the large icon is the avatar of the first result's user.
     * Posted as a group summary.
     */
    private void showGroupedChatNotification(RealmResults<ChatMessage> messages, String idChat, String url, String title) {
        // first() is the first element in the query's order. It throws on empty results, but
        // showChatNotification calls this method only when there is more than one message.
        ChatMessage latestMessage = messages.first();
        String chatUser = latestMessage.getUser();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, ChatWeb.class);
        intent.putExtra("idChat", Long.valueOf(idChat));
        intent.putExtra("url", url);
        intent.putExtra("titulo", title);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
                .setBigContentTitle(title)
                .setSummaryText(messages.size() + " " + getString(R.string.new_messages));
        // Lines follow query order, one per pending message, without the title prefix the summary
        // view adds.
        for (ChatMessage message : messages) {
            inboxStyle.addLine(message.getMessage());
        }
        if (Build.VERSION.SDK_INT >= 26) {
            AppUtils.logMessage(null, "mandarNotificacionShowMessage. Es >= Oreo...");

            String NOTIFICATION_CHANNEL_ID = "pellavo_channel";
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = "My Notifications";
            String channelDescription = "Channel PellaVo";

            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);

            // Id 1002 here and on the pre-26 path, distinct from the id 1 the summary uses on API
            // 26+.
            int NOTIFICATION_ID = 1002;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setVibrate(new long[]{0, 100, 100, 100, 100, 100})
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

                    .setSmallIcon(R.drawable.pt_notification)
                    .setContentTitle(title)
                    .setContentText(messages.size() + " " + getString(R.string.new_messages))
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pendingIntent)
                    .setGroup("chat")
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setStyle(inboxStyle)
                    .setGroupSummary(true);

            // A Glide load that is interrupted or fails leaves the notification without a large
            // icon; other exceptions propagate.
            try {
                loadLargeIcon(builder, chatUser);
            } catch (InterruptedException | ExecutionException e) {
                Log.e(logTag, "Profile picture not found");
            }

            mNotificationManager.notify(NOTIFICATION_ID, builder.build());
        } else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.pt_notification)
                    .setContentTitle(title)
                    .setContentText(messages.size() + " " + getString(R.string.new_messages))
                    .setAutoCancel(true)
                    .setColor(getResources().getColor(R.color.primary_dark))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pendingIntent)
                    .setGroup("chat")
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setStyle(inboxStyle)
                    .setGroupSummary(true);

            try {
                loadLargeIcon(mBuilder, chatUser);
            } catch (InterruptedException | ExecutionException e) {
                Log.e(logTag, "Profile picture not found");
            }

            mNotificationManager.notify(1002, mBuilder.build());
        }
    }

    /**
     * One pending message: the content text is the message itself, the large icon is its user's
     * avatar, and a tap opens ChatWeb for the chat. Unlike the other two chat methods, this one
     * does not post a group summary.
     */
    private void showSingleChatNotification(ChatMessage chatMessage, String idChat, String url, String title) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, ChatWeb.class);
        intent.putExtra("idChat", Long.valueOf(idChat));
        intent.putExtra("url", url);
        intent.putExtra("titulo", title);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= 26) {
            AppUtils.logMessage(null, "mandarNotificacionShowMessage. Es >= Oreo...");

            String NOTIFICATION_CHANNEL_ID = "pellavo_channel";
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = "My Notifications";
            String channelDescription = "Channel PellaVo";

            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);

            // On API 26+ the single and grouped notifications share id 1002, so each replaces the
            // other.
            int NOTIFICATION_ID = 1002;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setVibrate(new long[]{0, 100, 100, 100, 100, 100})
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

                    .setSmallIcon(R.drawable.pt_notification)
                    .setContentTitle(title)
                    .setContentText(chatMessage.getMessage())
                    .setAutoCancel(true)
                    .setColor(getResources().getColor(R.color.primary_dark))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pendingIntent)
                    .setGroup("chat")
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);

            try {
                loadLargeIcon(builder, chatMessage.getUser());
            } catch (InterruptedException | ExecutionException e) {
                Log.e(logTag, "Profile picture not found");
            }

            mNotificationManager.notify(NOTIFICATION_ID, builder.build());
        } else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.pt_notification)
                    .setContentTitle(title)
                    .setContentText(chatMessage.getMessage())
                    .setAutoCancel(true)
                    .setColor(getResources().getColor(R.color.primary_dark))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pendingIntent)
                    .setGroup("chat")
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            try {
                loadLargeIcon(mBuilder, chatMessage.getUser());
            } catch (InterruptedException | ExecutionException e) {
                Log.e(logTag, "Profile picture not found");
            }

            // Below API 26 the notification is tagged with the chat user. A (tag, 1002) pair is
            // distinct from untagged 1002, so per-chat singles coexist with grouped and summary
            // notifications and replace only an earlier single for the same chat.
            mNotificationManager.notify(chatMessage.getUser(), 1002, mBuilder.build());
        }
    }

    /**
     * Looks up the avatar URL stored for the user through RetrofitFactory.readPreference on the
     * sharedPreferences field. It decodes the image at the platform's large-icon size and sets it
     * on the builder. get() blocks until Glide finishes, so this must run off the main thread, as
     * the FCM message callback does.
     */
    private void loadLargeIcon(NotificationCompat.Builder notificationBuilder, String user)
            throws ExecutionException, InterruptedException {
        String url = RetrofitFactory.readPreference(sharedPreferences, user);

        // getDimension returns pixels for the current density, truncated to int; for example, a
        // 64dp dimension at density 2.0 gives 128.
        int height = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);

        // DiskCacheStrategy.ALL caches both the source and the resized bitmap, so later
        // notifications for the same user can reuse the cached files.
        Bitmap imageBitmap = (Bitmap) Glide.with(context)
                .load(url)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(width, height)
                .get();

        notificationBuilder.setLargeIcon(imageBitmap);
    }
}
