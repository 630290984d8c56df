/*
 * Receives Google Cloud Messaging pushes in an IntentService and turns each one into a broadcast,
 * an activity launch, a stored record or a system notification. onHandleIntent opens a default
 * Realm and registers with the application's helper bus first, and its finally block closes the
 * Realm, unregisters and releases the WakefulReceiver wake lock, so every return inside the try
 * passes through that cleanup. The JSON in the "datos" extra is dispatched on its "to" field, and
 * afterwards the flat extras are checked for a "codc" control code. Chat pushes go through
 * handleWebChatPush, which stores the message and picks a single, grouped or summary notification
 * from the number of pending notified messages.
 */
package com.pellavo.paythunderexpress;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import com.pellavo.mobile.sdk.service.config.ServerInfo;
import com.pellavo.paythunderexpress.BBDD.DBOperations;
import com.pellavo.paythunderexpress.holder.StringBox;
import com.pellavo.paythunderexpress.model.ChatMessage;
import com.pellavo.paythunderexpress.model.ChatUser;
import com.pellavo.paythunderexpress.helper.NavigationHelper;
import com.pellavo.paythunderexpress.util.ProductOfferSync;
import com.pellavo.paythunderexpress.util.RetrofitFactory;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.pellavo.paythunderexpress.util.AppUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servicio que captura la notificacion que recibimos desde Google Cloud Messaging.
 */
public class PushNotificationService extends IntentService {

	/**
	 * Log tag for the service's own messages; the JSON branches also log under fixed literal tags.
	 */
	public final String tag = PushNotificationService.class.getName();
	private ApplicationManager appManager;
	/**
	 * Set to the service itself in the constructor and used as the Context for every intent,
	 * PendingIntent and notification builder below.
	 */
	private Context context=null;
	private SharedPreferences preferences;
	/**
	 * Opened at the start of each onHandleIntent call and closed in its finally block, so
	 * handleWebChatPush, showChatNotification and the chat helpers that read it only work while an
	 * intent is being handled.
	 */
	private Realm realm;


	public PushNotificationService() {
		// The string given to IntentService only names its worker thread; it has no part in
		// message routing.
		super("YOUR_GCM_SENDER_ID");
		context=this;
	}



	/**
	 * Runs on the IntentService worker thread, one intent at a time, so blocking work such as the
	 * Glide image load further down is allowed here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The application object must be an ApplicationManager; the session, the tips list and the
		// helper bus used below all come from it.
		appManager = ((ApplicationManager)getApplicationContext());

		realm = Realm.getDefaultInstance();
		preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		// Registration has to come before any post on the bus, and it is undone in the finally
		// block whichever branch returns.
		appManager.appHelper.register(this);
		try {

		String messageType = gcm.getMessageType(intent);

		// A push whose extras are empty skips all handling and only goes through the cleanup in
		// finally. Send-error and deleted message types are accepted but do nothing.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {

				// A "message" extra is a card-validation value, forwarded together with its
				// "alias" only when the application reports that it is initialized.
				String valCard  = extras.getString("message");
				String aliasPos = extras.getString("alias");


				if (valCard!=null){
					// When the application is not initialized the validation is only logged,
					// because no screen is there to receive the broadcast.
					if (isAppForeground()){
						// VALIDACION DE TARJETA ###################
						Intent resultIntent = new Intent();
						resultIntent.setAction("evento_autorizacion");
						resultIntent.putExtra("alias", aliasPos);
						resultIntent.putExtra("message", valCard);
						// Setting the package limits the "evento_autorizacion" broadcast to
						// receivers inside this app.
						resultIntent.setPackage(getPackageName());
						sendBroadcast(resultIntent);
					} else {
						Log.e(tag, "WARNING! Received card validation with NO user interaction!!!");
					}
				}

				// Same preferences file as the field, read again here for the terminal id, the
				// current chat and the stored user.
				SharedPreferences prefer = getSharedPreferences("preferences", Context.MODE_PRIVATE);

				String terminal_id = prefer.getString("terminal_id", null);
				// Every push type below needs a registered terminal id; without one the push is
				// only logged with wtf.
				if (terminal_id!=null){

					// The "datos" JSON is optional. Parse errors, missing keys and wrong value
					// types inside this block are caught by the catch below, and processing then
					// falls through to the flat extras unless a branch has already returned.
					String notificacionesAllJSON = extras.getString("datos");
					if (notificacionesAllJSON!=null){
						try {
							JSONObject jsonOBJ = new JSONObject(notificacionesAllJSON);

							// get throws when "to" is missing and the cast throws when it is not a
							// string; either way the catch below logs it and no JSON branch runs.
							String tipoPush = (String) jsonOBJ.get("to");
							Log.e("****PUSH TIPO****"," "+tipoPush);


							// Chat routing depends on the "current_chat_user" preference: null
							// means no chat is open, a matching id means the user is reading this
							// chat, "viewing_chats_lists" means the chat list is showing, and any
							// other id means another chat is open.
							if (tipoPush.equals("chat")){
								Log.e("### Datos del mensaje",jsonOBJ.toString());
								/*ESCONDER NOTIFICACION CHAT ********************************************************************/
								String currentChatId= prefer.getString("current_chat_user", null);
								// Every chat branch returns, so chat pushes never reach the "codc"
								// handling of the flat extras.
								if (currentChatId==null){
									Log.e("####Push","No hay un CHAT activo en FOREGROUND");
									handleWebChatPush(jsonOBJ);
									return;
								}else {
									// A missing "id_chat" makes get throw, which is caught and
									// logged below, so no notification is shown for this push.
									String receivedChatId = jsonOBJ.get("id_chat").toString();
									Log.e("###Current_ID",currentChatId);
									Log.e("###Chat_ID",receivedChatId);
									if (receivedChatId == null) {
										Log.e("###Push", "Falta el parámetro -idChat-");
										handleWebChatPush(jsonOBJ);
										return;
									}
									else if (currentChatId.equals(receivedChatId)){
										// The user is already reading this conversation, so a
										// "updateChat" event is posted on the helper bus and no
										// notification is raised.
										appManager.appHelper.post(new StringBox("updateChat"));
										Log.e("####Push","Estoy en el chat del mensaje");
										return;
									}
									else if(currentChatId.equals("viewing_chats_lists")){
										// On the chat list the list is refreshed through the bus
										// and only the default sound is played, with no
										// notification entry.
										appManager.appHelper.post(new StringBox("updateChatList"));
										playDefaultRingtone();
										Log.e("####Push","Estoy en el listado de chats");
										return;
									}else {
										Log.e("####Push", "Estoy chateando en otra conversación");
										handleWebChatPush(jsonOBJ);
										return;
									}
								}


							}else if(tipoPush.equals("cvt")){
								// These six keys are required; a missing one makes get throw and
								// the push is dropped through the catch.
								String at   = (String) jsonOBJ.get("at");
								String res  = (String) jsonOBJ.get("res");
								String tar  = (String) jsonOBJ.get("tar");
								String edm  = (String) jsonOBJ.get("edm");
								String eda  = (String) jsonOBJ.get("eda");
								String idt  = (String) jsonOBJ.get("idt");

								// A "res" of "0" opens the card list carrying all the fields; any
								// other value opens SearchOffersActivity with a "result" of 0
								// instead.
								if (res.equals("0")){
									Intent in = new Intent(context, ListaTarjetasActivityFINAL.class);
									// NEW_TASK is needed to start an activity from a Service;
									// CLEAR_TASK together with it replaces whatever task the app
									// already had.
									in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									in.putExtra("at", at);
									in.putExtra("res", res);
									in.putExtra("tar", tar);
									in.putExtra("edm", edm);
									in.putExtra("eda", eda);
									in.putExtra("idt", idt);

									// "a", "tf" and "tf.cc" are optional and are copied only when
									// present, so the receiving activity has to allow for their
									// absence.
									if(jsonOBJ.has("a"))
									{
										String a = (String) jsonOBJ.get("a");
										in.putExtra("a", a);
									}
									if(jsonOBJ.has("tf"))
									{
										String tf = (String) jsonOBJ.get("tf");
										in.putExtra("tf", tf);
									}
									if(jsonOBJ.has("tf.cc"))
									{
										String tfcc = (String) jsonOBJ.get("tf.cc");
										in.putExtra("tf.cc", tfcc);
									}

									((ApplicationManager)getApplicationContext()).setLoading(true);

									startActivity(in);
									return;

								}else{
									Intent in = new Intent(context, SearchOffersActivity.class);
									in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									Bundle bundle = new Bundle();
									bundle.putInt("result", 0);
									in.putExtras(bundle);
									startActivity(in);
									return;
								}

							}else if(tipoPush.equals("cop")){

								// Builds the extras for ImprimirTicketNEW; "com", "ido", "top",
								// "imp", "fec", "mo", "obs" and "op.status" are required and the
								// "auth.*" keys are optional.
								Bundle bundle = new Bundle();

								bundle.putString("control","origin_push");
								bundle.putString("comercio", (String) jsonOBJ.get("com"));
								bundle.putString("idoperacion", (String) jsonOBJ.get("ido"));
								bundle.putString("tipooperacion", (String) jsonOBJ.get("top"));
								bundle.putString("importe", (String) jsonOBJ.get("imp"));
								bundle.putString("fecha", (String) jsonOBJ.get("fec"));
								bundle.putString("divisa", (String) jsonOBJ.get("mo"));
								bundle.putString("observaciones", (String) jsonOBJ.get("obs"));
								if(jsonOBJ.has("auth.code")){
									bundle.putString("auth.code", (String) jsonOBJ.get("auth.code"));
								}
								if(jsonOBJ.has("auth.date")){
									bundle.putString("auth.date", (String) jsonOBJ.get("auth.date"));
								}
								if(jsonOBJ.has("auth.hour")){
									bundle.putString("auth.hour", (String) jsonOBJ.get("auth.hour"));
								}
								bundle.putString("op.status", (String) jsonOBJ.get("op.status"));
								if(jsonOBJ.has("service.id")){
									// Cast to Integer, so "service.id" has to be a JSON integer; a
									// string value throws ClassCastException and the whole push is
									// dropped by the catch.
									bundle.putInt("service.id", (Integer) jsonOBJ.get("service.id"));
								}

								Intent in = new Intent(context, ImprimirTicketNEW.class);
								// Only NEW_TASK here, so an existing task is kept and the ticket
								// screen goes on top of it.
								in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								in.putExtras(bundle);

								startActivity(in);
								return;


							} else if (tipoPush.equals("pt.req.sound")){

								//GET_OFFER EVENT
								String valCom = null;
								// "com" and "pro" stay null when absent, and ProductOfferSync
								// receives them as they are.
								String valPro = null;
								if(jsonOBJ.has("com")){
									valCom = jsonOBJ.getString("com");
								}
								if(jsonOBJ.has("pro")){
									valPro = jsonOBJ.getString("pro");
								}
								// With a "u" key the product is fetched only when it equals the
								// session email; without one it is always fetched. This branch
								// does not return, so the flat-extras section still runs
								// afterwards.
								if(jsonOBJ.has("u")){
									appManager = ((ApplicationManager)getApplicationContext());
									String comp = jsonOBJ.getString("u");
									if(appManager.getSessionManager().getEmail().contentEquals(comp)){
										new ProductOfferSync(context, valCom, valPro).fetchProduct();
									}
								}else{
									new ProductOfferSync(context, valCom, valPro).fetchProduct();
								}


							}else if(tipoPush.equals("friends")) {

								// Title and body default to empty strings, so the friends
								// notification always gets non-null text.
								String m_title = "";
								String m_body = "";

								if(jsonOBJ.has("m.title")){
									m_title = jsonOBJ.getString("m.title");
								}
								if(jsonOBJ.has("m.body")){
									m_body = jsonOBJ.getString("m.body");
								}
								Bundle bundle = new Bundle();
								bundle.putString("m.title", m_title);
								bundle.putString("m.body", m_body);

								showFriendsNotification(bundle);

							} else if(tipoPush.equals("sm")) { //SHOW_MESSAGE

								// Fields stay null when missing; the title and body are put in the
								// bundle even when null, while url, "m" and "a" are added only
								// when present.
								String m_title = null;
								String m_body  = null;
								String amigo   = null;
								String action  = null;
								String url     = null;
								if(jsonOBJ.has("m.title")){
									m_title = jsonOBJ.getString("m.title");
								}
								if(jsonOBJ.has("m.body")){
									m_body = jsonOBJ.getString("m.body");
								}
								//EXTRAER AMIGO
								if(jsonOBJ.has("m")){

									amigo = jsonOBJ.getString("m");
								}
								if(jsonOBJ.has("a")) {
									action = jsonOBJ.getString("a");
								}

								if (jsonOBJ.has("url")){
									url = jsonOBJ.getString("url");
								}

								// A targeted message ("u" present) is shown only to the user whose
								// session email matches exactly; other devices drop it silently.
								if(jsonOBJ.has("u")){
									appManager = ((ApplicationManager)getApplicationContext());
									String comp = jsonOBJ.getString("u");

									if(appManager.getSessionManager().getEmail().contentEquals(comp)){

										Bundle bundle = new Bundle();
										bundle.putString("m.title", m_title);
										bundle.putString("m.body", m_body);
										if (url != null) bundle.putString("url",url);
										if (comp != null) bundle.putString("u",comp);
										if (amigo != null) bundle.putString("m",amigo);
										if (action != null) bundle.putString("a", action);

										// showNotification both shows the message and, when "a" is
										// present, runs that action at once.
										showNotification(bundle);
									}
								}else{
									Bundle bundle = new Bundle();
									bundle.putString("m.title", m_title);
									bundle.putString("m.body", m_body);
									if (url != null) bundle.putString("url",url);
									if (null != null) bundle.putString("u",null); // No deberia entrar nunca
									if (amigo != null) bundle.putString("m",amigo);
									if (action != null) bundle.putString("a", action);

									showNotification(bundle);
								}

							}else if(tipoPush.equals("totd")) {

								// Same layout as "sm" without the "m" key, but the message is also
								// stored through storeAndShowNotification.
								String m_title = null;
								String m_body  = null;
								String action  = null;
								String url     = null;
								if(jsonOBJ.has("m.title")){
									m_title = jsonOBJ.getString("m.title");
								}
								if(jsonOBJ.has("m.body")){
									m_body = jsonOBJ.getString("m.body");
								}
								if(jsonOBJ.has("a")) {
									action = jsonOBJ.getString("a");
								}

								if (jsonOBJ.has("url")){
									url = jsonOBJ.getString("url");
								}

								if(jsonOBJ.has("u")){
									appManager = ((ApplicationManager)getApplicationContext());
									String comp = jsonOBJ.getString("u");

									if(appManager.getSessionManager().getEmail().contentEquals(comp)){

										Bundle bundle = new Bundle();
										bundle.putString("m.title", m_title);
										bundle.putString("m.body", m_body);
										if (url != null)
											bundle.putString("url", url);
										if (comp != null)
											bundle.putString("u", comp);
										if (action != null)
											bundle.putString("a", action);

										//NOTIFICATION FINAL CON PREFERENCIA
										storeAndShowNotification(bundle);
									}
								}else{
									Bundle bundle = new Bundle();
									bundle.putString("m.title", m_title);
									bundle.putString("m.body", m_body);
									if (url != null) bundle.putString("url",url);
									if (null != null) bundle.putString("u",null); // No deberia entrar nunca
									if (action != null) bundle.putString("a", action);

									storeAndShowNotification(bundle);
								}

							}else if(tipoPush.equals("dna")) {

								// Optional "na.m", "na.url", "na.t" and "a" values are copied when
								// present and NextActionActivity is opened directly, with no
								// notification.
								Bundle bundle =new Bundle();
								if(jsonOBJ.has("na.m"))
								{
									String na_m = (String)jsonOBJ.get("na.m");
									bundle.putString("na.m", na_m);
								}
								if(jsonOBJ.has("na.url"))
								{
									String na_url = (String)jsonOBJ.get("na.url");
									bundle.putString("na.url", na_url);
								}
								if(jsonOBJ.has("na.t"))
								{
									String na_t = (String)jsonOBJ.get("na.t");
									bundle.putString("na.t", na_t);
								}
								if(jsonOBJ.has("a"))
								{
									String na_a = (String)jsonOBJ.get("a");
									bundle.putString("a", na_a);
								}

								Intent resultIntent = new Intent(context, NextActionActivity.class);
								resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

								resultIntent.putExtras(bundle);
								startActivity(resultIntent);
								return;

							}else if(tipoPush.equals("cc")) {

								// Only "c.code" is passed on; the prize notification uses fixed
								// resource strings for its text.
								Bundle bundle =new Bundle();
								if(jsonOBJ.has("c.code"))
								{
									String c_code = (String)jsonOBJ.get("c.code");
									bundle.putString("c.code", c_code);
								}

							    showPrizeNotification(bundle);

							}

						} catch (Exception e) {
							// Only the exception message is logged; execution then continues into
							// the flat-extras section below.
							Log.e("Exception"," "+e.getMessage());
						}
					}

					// The flat extras are read for every push that has not returned yet, whether
					// or not it carried a "datos" JSON.
					String tipoOperacion = extras.getString("to");
					String idoperacion   = extras.getString("ido");
					String fecha         = extras.getString("fec");
					String importe       = extras.getString("imp");
					String comercio      = extras.getString("com");
					String listatarjetas = extras.getString("tar");
					String divisa        = extras.getString("mo");
					String tit_notificacion = extras.getString("notificacion");
					String control       = extras.getString("codc");
					String precio        = extras.getString("precio");
					String numtarjeta    = extras.getString("numtarjeta");
					String codigoau      = extras.getString("codigoau");
					String nombreproduc  = extras.getString("nombreproduc");
					String tit_ptaccount = extras.getString("nombreproduc");
					String hora          = extras.getString("hora");
					String observaciones = extras.getString("obs");
					String listaChipClub = extras.getString("cue");
					String email         = extras.getString("em");
					String ID_HOLOGRAMA  = extras.getString("idt_holo");

					String TO = extras.getString("TO");
					String CV = extras.getString("CV");

					// "codc" selects the flow: "111" is a payment to accept (skipped when the
					// operation type is "Tarjeta") and "222" opens the linking screen; any other
					// code does nothing.
					if (control != null){
						if (control.contentEquals("111") ) {
							//AceptarPago llega notificacion para aceptarpago
							if(!tipoOperacion.contentEquals("Tarjeta"))
							{
								Bundle bundle = new Bundle();
								bundle.putString("comercio", comercio);
								bundle.putString("idoperacion", idoperacion);
								bundle.putString("tipooperacion", tipoOperacion);
								bundle.putString("importe", importe);
								bundle.putString("fecha", fecha);
								bundle.putString("divisa", divisa);
								bundle.putString("idoperacion", idoperacion);
								bundle.putString("listatarjetas", listatarjetas);
								bundle.putString("listaccc", listaChipClub);
								bundle.putString("observaciones", observaciones);

								// The stored user defaults to "", so a device with no stored user
								// accepts every payment push.
								String EMAIL_CAB=prefer.getString("usuario", "");
								if(EMAIL_CAB != null){
									bundle.putString("u", EMAIL_CAB);
								}else{
									EMAIL_CAB = "";
								}
								// The push is handled when it names no email, names the stored
								// user, or no user is stored.
								if(email == null || EMAIL_CAB.equals(email) || EMAIL_CAB.equals("")){

									/* NO REPETIR PUSH YA RECIBIDOS */
									if(appManager.getTips().contains((String)idoperacion)){
										/*YA EXISTE ESTE PUSH*/
										return;
									}else {
										/*AGREGAR A LA LISTA*/
										appManager.getTips().add((String)idoperacion);
									}

									// If the application is not ready a payment screen is launched
									// (AceptarPagoCompat below API 23, AceptarPago otherwise); if
									// it is ready the data is broadcast to the screen already
									// running.
									if (!appManager.isReady()) {
										int currentapiVersion = Build.VERSION.SDK_INT;
										if (currentapiVersion < Build.VERSION_CODES.M) {
											AppUtils.logMessage("#####", "Aceptar Pago versión pre 23...");
											Intent resultIntent = new Intent(PushNotificationService.this, AceptarPagoCompat.class);
											resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

											resultIntent.putExtras(bundle);
											startActivity(resultIntent);
											return;
										} else {
											AppUtils.logMessage("#####", "Aceptar Pago versión pre 23...");
											Intent resultIntent = new Intent(PushNotificationService.this, AceptarPago.class);
											resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

											resultIntent.putExtras(bundle);
											startActivity(resultIntent);
											return;
										}
									} else {

									/*ENVIA BROADCAST*/
										Intent intent2 = new Intent("push_aceptar_pago");
										intent2.putExtras(bundle);
										// Restricting the package keeps the "push_aceptar_pago"
										// broadcast inside this app.
										intent2.setPackage(getPackageName());
										sendBroadcast(intent2);
									}
								}

							}

						}else{
							// Code "222" opens Vincular with the operation, the push's email and
							// the "idt_holo" value, replacing the current task.
							if (control.contentEquals("222")){

								Bundle bundle = new Bundle();
								bundle.putString("comercio", comercio);
								bundle.putString("idoperacion", idoperacion);
								bundle.putString("tipooperacion", tipoOperacion);
								bundle.putString("fecha", fecha);
								bundle.putString("idoperacion", idoperacion);
								bundle.putString("listatarjetas", listatarjetas);
								bundle.putString("u", email);
								bundle.putString("idt_holo", ID_HOLOGRAMA);

								Intent resultIntent = new Intent(PushNotificationService.this, Vincular.class);
								resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								resultIntent.putExtras(bundle);
								startActivity(resultIntent);
								return;
							}
						}
					}


				} else {
					// A push reached a device with no stored terminal_id; it is only logged.
					Log.wtf(tag, "A push arrived and the terminal is NOT registered correctly!");
				}
			}
	}
		} finally {

		// close can throw IllegalStateException; ignoring it lets the unregister and the wake lock
		// release below still run.
		try {
			realm.close();
		} catch (IllegalStateException e) {
			// ignored
		}
		appManager.appHelper.unregister(this);

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		WakefulReceiver.completeWakefulIntent(intent);
		}
	}



	/**
	 * Reports the application's initialized flag, not whether an activity is actually visible.
	 */
	public boolean isAppForeground(){
		return ((ApplicationManager)getApplicationContext()).isInitialized();
	}


	/**
	 * Tapping the notification opens P2PWebview with the whole bundle as extras. The "a" action is
	 * run right after posting, whether or not the user ever taps.
	 */
	public void showNotification(Bundle bundle) {

		String m_title = bundle.getString("m.title");
		String m_body = bundle.getString("m.body");
		Notification notification=null;

		NotificationManager mNotificationManager = null;
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent nIntent = new Intent(context, P2PWebview.class);
		nIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		nIntent.putExtras(bundle);

		// FLAG_ONE_SHOT lets the PendingIntent fire only once; the request code comes from the
		// timestamp-based id.
		PendingIntent contentIntent = PendingIntent.getActivity(context, getNotificationId(), nIntent, PendingIntent.FLAG_ONE_SHOT);

		if (mNotificationManager != null){
			// The id comes from AppUtils.getShortTimestamp, so two notifications share an id, and
			// the later replaces the earlier, only when that value repeats.
			int notificationId = getNotificationId();

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
					.setContentTitle(m_title)
					.setTicker(m_title)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(m_body))
					.setContentText(m_body + " (" + getApplicationContext().getResources().getString(R.string.app_name) + ")")
					.setVibrate(new long[]{100, 100, 200, 300})
					.setDefaults(Notification.DEFAULT_SOUND)
					.setAutoCancel(true)
					.setLights(0xff00ff00, 300, 1000)
					.setContentIntent(contentIntent)
					.setPriority(Notification.PRIORITY_HIGH);

			notificationBuilder.setSmallIcon(R.drawable.pt_notification);

			notification = notificationBuilder.build();

			mNotificationManager.notify(notificationId, notification);

		}
		// Runs after the notification is posted, even when no NotificationManager was available.
		String action = bundle.getString("a");
		if (action!=null){
			NavigationHelper.runAction(action,context);
		}
	}


	/** Guarda el tip del dia y muestra la notificacion. **/
	public void storeAndShowNotification(Bundle bundle){

		// The tip-of-the-day flag is set on the application before the tip is stored and shown.
		appManager.setTipOfTheDay(true);

		final String title = bundle.getString("m.title");
		final String body = bundle.getString("m.body");
		String url = null;

		if (bundle.containsKey("url"))  url=bundle.getString("url");

		// A local Realm opened and closed here, separate from the field, so storing works even
		// outside onHandleIntent.
		Realm realm = Realm.getDefaultInstance();

		// The tip is saved as a ServerInfo record: first value title, second body, third url (null
		// when absent), fourth the current time from DateUtils.formatNow.
		final ServerInfo mensaje=new ServerInfo();
		mensaje.setFirstValue(title);
		mensaje.setSecondValue(body);
		mensaje.setThirdValue(url);
		mensaje.setFourthValue(DateUtils.formatNow());

		realm.beginTransaction();
		realm.copyToRealm(mensaje);
		realm.commitTransaction();
		realm.close();
		/*SE MUESTRA EL TIP DEL DIA*/


		NotificationManager mNotificationManager = null;
		// From here the notification is built exactly as in showNotification: it opens P2PWebview
		// and then runs any "a" action.
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent nIntent = new Intent(context, P2PWebview.class);
		nIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		nIntent.putExtras(bundle);

		PendingIntent contentIntent = PendingIntent.getActivity(context, getNotificationId(), nIntent, PendingIntent.FLAG_ONE_SHOT);

		if (mNotificationManager != null){
			int notificationId = getNotificationId();

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
					.setContentTitle(title)
					.setTicker(title)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(body))
					.setContentText(body + " (" + getApplicationContext().getResources().getString(R.string.app_name) + ")")
					.setVibrate(new long[]{100, 100, 200, 300})
					.setDefaults(Notification.DEFAULT_SOUND)
					.setAutoCancel(true)
					.setLights(0xff00ff00, 300, 1000)
					.setContentIntent(contentIntent)
					.setPriority(Notification.PRIORITY_HIGH);

			notificationBuilder.setSmallIcon(R.drawable.pt_notification);

			Notification notification = notificationBuilder.build();

			mNotificationManager.notify(notificationId, notification);

		}
		String action = bundle.getString("a");
		if (action!=null){
			NavigationHelper.runAction(action,context);
		}
	}


	@SuppressLint("NewApi")
	public void showFriendsNotification(Bundle bundle){

		// Tapping opens FriendsActivity with the bundle; the ticker joins two string resources
		// with a space. No action is run for friends pushes.
		getApplicationContext();
		NotificationManager mNotificationManager  = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		String m_title = bundle.getString("m.title");
		String m_body = bundle.getString("m.body");

		Intent intent = new Intent(context, FriendsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtras(bundle);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, getNotificationId(), intent, PendingIntent.FLAG_ONE_SHOT);

		NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(context).setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.pt_notification)
				.setTicker(getString(R.string.notif_recibida) + " " + getString(R.string.aplication_name))
				.setContentTitle(m_title).setContentText(m_body );

		Notification notification = mBuilder.build();

		// Vibration, sound and lights are set as raw fields on the built Notification; assigning
		// flags with "=" replaces the builder's flags with SHOW_LIGHTS, and AUTO_CANCEL is then
		// added.
		notification.vibrate = new long[] { 100, 100, 200, 300 };
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.ledARGB = 0xff00ff00;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags = Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// getNotificationId is called again here, so the id posted can differ from the request
		// code used for the PendingIntent.
		mNotificationManager.notify(getNotificationId(), notification);

	}


	@SuppressLint("NewApi")
	public void showPrizeNotification(Bundle bundle){

		// Title and body come from fixed resources (app name and push_premio); only the "c.code"
		// bundle reaches CompruebaPremioActivity.
		getApplicationContext();
		NotificationManager mNotificationManager  = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


		String aplicacion = new String( getString(R.string.app_name));

		String m_body = new String(getString(R.string.push_premio));
		Intent intent = new Intent(context, CompruebaPremioActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtras(bundle);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, getNotificationId(), intent, PendingIntent.FLAG_ONE_SHOT);

		NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(context).setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.pt_notification)
				.setTicker(getString(R.string.notif_recibida) + " " + getString(R.string.aplication_name))
				.setContentTitle(aplicacion).setContentText(m_body );

		Notification notification = mBuilder.build();

		// Same raw vibration, sound, light and flag settings as the friends notification.
		notification.vibrate = new long[] { 100, 100, 200, 300 };
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.ledARGB = 0xff00ff00;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags = Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		mNotificationManager.notify(getNotificationId(), notification);

	}


	/**
	 * Parses AppUtils.getShortTimestamp() as an int; a value that is not numeric or does not fit
	 * in an int makes Integer.valueOf throw NumberFormatException.
	 */
	public int getNotificationId() {
		return Integer.valueOf(AppUtils.getShortTimestamp());
	}

	/**
	 * Reads "com", "m.body", "id_chat" and "url" in that order; getString throws at the first
	 * missing key, so every field after it stays null and nothing is stored or shown.
	 */
	private void handleWebChatPush(JSONObject jsonObject) {
		Log.e("###Push","manageWebChatNotification");
		String idChat=null;
		String url=null;
		String body=null;
		String pos=null;
		try {
			pos=(jsonObject.getString("com")).trim();
			body=(jsonObject.getString("m.body")).trim();
			idChat=(jsonObject.getString("id_chat")).trim();
			url=(jsonObject.getString("url")).trim();
		} catch (JSONException e) {
			Log.e("Exception"," "+e.getMessage());
		}
		// A message is stored only when the sender name, chat id and url were all read.
		if (pos != null && idChat != null && url != null){
			if (body==null) body="";

			/*STORE MESSAGE AND NOTIFY USER*/
			ChatMessage mensaje= new ChatMessage();
			mensaje.setMessage(body);
			mensaje.setUser(idChat);
			mensaje.setNotified(true);
			mensaje.setTimestamp(new Date());

			ChatUser user = new ChatUser(mensaje);
			user.setPhoneNumber(idChat);
			// Stores through the Realm field, which is open only during onHandleIntent.
			DBOperations.storeMessageAndUser(realm,user);
			// The message stays stored even when the user has switched offer notifications off;
			// only the visible notification is skipped.
			if (!appManager.getSessionManager().isShowOffersNotifications())return;

			showChatNotification(mensaje, idChat, url, pos);
		}
	}


	/**
	 * Plays the default notification sound once; any failure, such as no sound being available, is
	 * caught and logged.
	 */
	private void playDefaultRingtone(){
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(this, notification);
			r.play();
		} catch (Exception e) {
			Log.e("Exception"," "+e.getMessage());
		}
	}

	/**
	 * Manages chat notification depending on the number of messages received.
	 * @param mensaje The recent message.
	 * @param idChat The chat ID (also sender id).
	 * @param url The chat url.
	 * @param pos The sender name.
	 */
	private void showChatNotification(ChatMessage mensaje, String idChat, String url, String pos){
		/*DISPLAY NOTIFICATION*/
		RealmResults<ChatMessage> mensajes = DBOperations.getNotifiedPendingMessages(realm);

		// Example: two pending messages from the same user give a grouped notification, two from
		// different users give a summary, and one gives a single notification of the newest
		// message.
		if (mensajes.size() > 1) {//MORE THAN ONE MESSAGE PENDING

			if (DBOperations.areSameChatUserMessages(mensajes)) { //MORE THAN ONE MESSAGE RECEIVED FROM SAME CHAT USER
				showGroupedChatNotification(mensajes, idChat, url, pos);
			} else {
				showChatSummaryNotification(mensajes, idChat, url, pos);
			}
		} else {
			showSingleChatNotification(mensaje, idChat, url, pos);
		}
	}

	/**
	 * Shows a single message notification.
	 */
	private void showSingleChatNotification(ChatMessage mensaje, String idChat, String url, String pos){
		NotificationManager mNotificationManager  = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent resultIntent = new Intent(context, ChatWeb.class);
		// idChat must be numeric; otherwise Long.valueOf throws NumberFormatException, which
		// reaches the catch in onHandleIntent and no notification is shown.
		resultIntent.putExtra("idChat", Long.valueOf(idChat));
		resultIntent.putExtra("url", url);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every chat notification share one
		// PendingIntent, so the latest chat id and url replace those in earlier ones.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.pt_notification).setContentTitle(pos)
				.setContentText(mensaje.getMessage())
				.setAutoCancel(true)
				.setColor(getResources().getColor(R.color.primary_dark))
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(resultPendingIntent)
				.setGroup("chat").setCategory(Notification.CATEGORY_MESSAGE)
				.setPriority(Notification.PRIORITY_HIGH)
				.setVisibility(Notification.VISIBILITY_PUBLIC);
		try {
			// A failed Glide load surfaces as ExecutionException and is only logged, so the
			// notification is still posted without a large icon.
			setProfileLargeIcon(mBuilder, mensaje.getUser());
		} catch (InterruptedException | ExecutionException e) {
			Log.e(tag,"Profile picture not found");
		}
		// Tagged with the sender id: each sender's single notification replaces that sender's
		// previous one, and it does not collide with the untagged 1002 used by the grouped and
		// summary notifications.
		int notifId = 1002;
		mNotificationManager.notify(mensaje.getUser(), notifId, mBuilder.build());

	}

	/**
	 * Shows grouped messages notification (more than one message from the same user).
	 */
	private void showGroupedChatNotification(RealmResults<ChatMessage> mensajes, String idChat, String url, String pos){
		// areSameChatUserMessages was checked by the caller, so the first message's user is the
		// sender of all of them.
		String senderId = mensajes.first().getUser();
		NotificationManager mNotificationManager  = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent resultIntent = new Intent(context, ChatWeb.class);
		resultIntent.putExtra("idChat", Long.valueOf(idChat));
		resultIntent.putExtra("url", url);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		/*MESSAGES STACK*/

		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		// Example: three pending messages give the summary text "3" followed by the new_messages
		// string.
		inboxStyle.setBigContentTitle(pos).setSummaryText(mensajes.size()+" "+getString(R.string.new_messages));
		// One inbox line per pending message, in the order the query returns them.
		for (ChatMessage mensajesItem : mensajes) {
			inboxStyle.addLine(mensajesItem.getMessage());
		}

		NotificationCompat.Builder summaryNotification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.pt_notification)
				.setContentTitle(pos)
				.setContentText(mensajes.size()+" "+getString(R.string.new_messages))
				.setAutoCancel(true)
				.setColor(getResources().getColor(R.color.primary_dark))
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(resultPendingIntent)
				.setGroup("chat").setCategory(Notification.CATEGORY_MESSAGE)
				.setPriority(Notification.PRIORITY_HIGH)
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setStyle(inboxStyle)
				.setGroupSummary(true);
		try {
			setProfileLargeIcon(summaryNotification, senderId);
		} catch (InterruptedException | ExecutionException e) {
			Log.e(tag,"Profile picture not found");
		}
		int id = 1002;
		// Same untagged id as the summary notification, so grouped and summary notifications
		// replace each other.
		mNotificationManager.notify(id, summaryNotification.build());

	}

	/**
	 * Shows a summary notification: Multiple messages from more than one user.
	 */
	private void showChatSummaryNotification(RealmResults<ChatMessage> mensajes, String idChat, String url, String pos){
		NotificationManager mNotificationManager  = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent resultIntent = new Intent(context, ChatWeb.class);
		resultIntent.putExtra("idChat", Long.valueOf(idChat));
		resultIntent.putExtra("url", url);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		/*MESSAGES STACK*/

		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

		inboxStyle.setBigContentTitle(getString(R.string.app_name)+" "+getString(R.string.title_activity_chat))
				.setSummaryText(mensajes.size()+" "+getString(R.string.new_messages));
		for (ChatMessage mensajesItem : mensajes) {
			// Only lines from the sender of this push get the "pos: " prefix, since pos is the
			// only sender name available here.
			inboxStyle.addLine((idChat.equals(mensajesItem.getUser()) ? pos + ": " : "") + mensajesItem.getMessage());
		}
		NotificationCompat.Builder summaryNotification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.pt_notification)
				.setContentTitle(getString(R.string.app_name) + " " + getString(R.string.title_activity_chat))
				.setContentText(mensajes.size() + " " + getString(R.string.new_messages))
				.setAutoCancel(true)
				.setColor(getResources().getColor(R.color.primary_dark))
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(resultPendingIntent)
				.setGroup("chat").setCategory(Notification.CATEGORY_MESSAGE)
				.setPriority(Notification.PRIORITY_HIGH)
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setStyle(inboxStyle)
				.setGroupSummary(true);
		int id = 1002;
		// Posted under the untagged 1002, replacing any earlier grouped or summary chat
		// notification.
		mNotificationManager.notify(id, summaryNotification.build());
	}



	/**
	 * Sets the largeIcon for a profile notification.
	 * @param mBuilder
	 * @param senderId
	 */
	private void setProfileLargeIcon(NotificationCompat.Builder mBuilder, String senderId) throws ExecutionException, InterruptedException {
		// The image address is read from the preferences field under the sender id, so this only
		// works after onHandleIntent has loaded the preferences.
		String image = RetrofitFactory.readPreference(preferences, senderId);
		Log.e("***IMAGE***",image);
		// The bitmap is sized to the platform's notification large-icon dimensions.
		int largeIconHeight = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
		int largeIconWidth = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
		// get() blocks until Glide finishes loading, which is acceptable on the IntentService
		// worker thread but not on the main thread.
		Bitmap profileIcon = Glide.with(context)
				.load(image)
				.asBitmap()
				.diskCacheStrategy(DiskCacheStrategy.ALL).into(largeIconWidth, largeIconHeight)
				.get();

		mBuilder.setLargeIcon(profileIcon);
	}

}
