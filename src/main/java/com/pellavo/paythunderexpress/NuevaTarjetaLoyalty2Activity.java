/*
 * Registers a loyalty card for the logged-in user, either from a code typed for a template chosen
 * earlier or from the card number and balance read off a Mifare NFC card. manageExtras looks at
 * the launching intent and picks a route: a URI carrying id_Template, an NFC tag extra, an
 * APP_NAME extra, or a plain CODE extra. The NFC route chains signed server requests. First a
 * template request or a card-list pick sets empresa, then the encrypted keys for that empresa are
 * fetched and decrypted with the stored sk, and readCardData hands them to a MifareReadTask.
 * onResult then shows the two read values and sets ready_to_save. accept or back then posts an
 * addL request built either from the code field or from the displayed read values. empresa,
 * template, dialog, builder, pause and ready_to_save are shared across these callbacks and partly
 * reset by onResume and onNewIntent.
 */
package com.pellavo.paythunderexpress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pellavo.paythunderexpress.adapter.CardNfcAdapter;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.exceptions.AppException;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.CardNfcListener;
import com.pellavo.paythunderexpress.interfaces.RangeResultListener;
import com.pellavo.paythunderexpress.model.CardNFC;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.LoyaltyCards;
import com.pellavo.paythunderexpress.model.responses.AddLoyaltyCardResponse;
import com.pellavo.paythunderexpress.model.responses.GetCardNFCResponse;
import com.pellavo.paythunderexpress.model.responses.GetDataTemplateNFC;
import com.pellavo.paythunderexpress.model.responses.GetKeysResponse;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.pellavo.paythunderexpress.util.nfc.MifareCardReader;
import com.pellavo.paythunderexpress.util.mifare.MifareReadTask;
import com.squareup.okhttp.OkHttpClient;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class NuevaTarjetaLoyalty2Activity extends AppCompatActivity implements CardNfcListener, RangeResultListener {

    /**
     * Log tag used only by closeProgressDialog.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    private Context context = null;
    /**
     * Static pointer to the most recent instance, set in onCreate; sendToAPIGetCardNFC passes it
     * to CardNfcAdapter so taps in the list come back to onClickCardNFC.
     */
    public static NuevaTarjetaLoyalty2Activity activity = null;
    private RelativeLayout content;
    private ImageView logo = null;
    private EditText et_code = null;
    private ProgressBar loading = null;
    private LinearLayout bot = null;
    private LinearLayout top = null;
    private LinearLayout saldo_container = null;
    private LinearLayout card_number_container = null;
    private TextView saldo = null;
    private TextView saldo_mensaje = null;
    private TextView card_number = null;
    private Button btn_cancel = null;
    private Button btn_accept = null;
    /**
     * Value of the CODE extra, copied into et_code when the typed-code route starts.
     */
    private String code = null;
    private SharedPreferences preferences = null;
    /**
     * terminalId is read from preferences in onCreate; it is sent as "t" in addL and passed to
     * every buildSignedRequest call.
     */
    private String terminalId = null;
    /**
     * Address read from preferences in onCreate and sent as "u" in every request payload this
     * screen builds.
     */
    private String mail = null;
    private ApplicationManager applicationManager = null;
    /**
     * Stored key text, reread from preferences on each processKEYS call and decoded into the key
     * that decrypts the server's NFC keys.
     */
    private String sk = null;
    /**
     * Decrypted keys handed to each MifareReadTask; it stays null until processKEYS succeeds at
     * least once.
     */
    private JSONObject nfckeysJSON = null;
    /**
     * Chooses how accept and back behave and which fields addLoyaltyCard sends. It is set true for
     * tag intents and APP_NAME launches, and nothing here sets it back to false.
     */
    private boolean is_nfc_card = false;
    /**
     * Template whose id addLoyaltyCard sends for NFC cards; it is set from the nfctemplate
     * response and replaced by the template in the nfckeys response.
     */
    private LoyaltyCards template = null;
    private ImageView image_nfc = null;
    private TextView message_nfc = null;
    /**
     * Progress dialog for a card read; readCardData creates it only when it is null, and
     * closeProgressDialog and onNewIntent dismiss it and null it, so repeated reads reuse one
     * dialog.
     */
    private ProgressDialog read_loading_dialog;
    /**
     * True only after onResult received both values as valid. It is cleared on resume, on each new
     * intent and at the start of each read, so accept and back save only the latest complete read.
     */
    private boolean ready_to_save = false;
    /**
     * Company identifier that steers the tag route. When it is null the card list is fetched;
     * otherwise the keys are fetched, sent as "company" and passed to MifareReadTask.
     */
    private String empresa = null;
    /**
     * The "tap your card" prompt. It is created in three places and dismissed by onResult and
     * onNewIntent.
     */
    private AlertDialog dialog = null;
    private AlertDialog.Builder builder = null;
    /**
     * Set by onPause so onResume reruns manageExtras only after a real pause, not on the first
     * resume after onCreate.
     */
    private boolean pause = false;
    /**
     * lineal_saldo (read result) and lineal_card_ncf (card list) are alternate panels; every place
     * that shows one sets the other to GONE.
     */
    private LinearLayout lineal_saldo;
    private LinearLayout lineal_card_ncf;
    private CardNfcAdapter m_adapter;
    private ArrayList<CardNFC> card_list;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logMessage("####onCreate", "ENTRO");
        // FLAG_SECURE keeps this window out of screenshots and out of recent-apps thumbnails,
        // since it shows card numbers and balances.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_nueva_tarjeta_loyalty2);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;
        // Overwrites the static pointer each time an instance is created.
        activity = this;
        applicationManager = (ApplicationManager) context.getApplicationContext();
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        mail = preferences.getString("email", "");
        terminalId = preferences.getString("terminal_id", "");
        // Views must be bound before the visibility calls and before manageExtras, which all use
        // these fields.
        bindViews();
        // Only a live session processes the intent; without one both bars are hidden and the only
        // way forward is the login dialog.
        if (applicationManager.getSessionManager().isLoggedIn()) {
            bot.setVisibility(View.VISIBLE);
            top.setVisibility(View.VISIBLE);
            manageExtras();
            hideSystemUI();
        } else {
            bot.setVisibility(View.GONE);
            top.setVisibility(View.GONE);
            showNoSessionDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.logMessage("####onResume", "ENTRO");
        // Runs again only when the screen returns from a pause with a session, since onCreate and
        // onNewIntent already process the intent they receive.
        if (pause && applicationManager.getSessionManager().isLoggedIn()) {
            manageExtras();
        }
        pause = false;
        hideSystemUI();
        // A read finished before the pause cannot be saved after returning; a new read must
        // complete first.
        ready_to_save = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        pause = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppUtils.logMessage("####onNewIntent", "ENTRO");
        ready_to_save = false;
        if (read_loading_dialog != null) {
            read_loading_dialog.dismiss();
            read_loading_dialog = null;
        }
        if (dialog!=null){
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
        setIntent(intent);
        // Clearing pause here stops the onResume that follows from running manageExtras a second
        // time for the same intent.
        pause = false;
        if (applicationManager.getSessionManager().isLoggedIn()) {
            bot.setVisibility(View.VISIBLE);
            manageExtras();
            hideSystemUI();
        } else {
            bot.setVisibility(View.GONE);
            showNoSessionDialog();
        }
    }

    /**
     * Button handler. For NFC cards it saves only a complete read and otherwise just closes. For
     * typed codes, a code shorter than four characters asks for confirmation but can still be
     * saved.
     */
    public void accept(View view) {
        if (is_nfc_card) {
            if (ready_to_save) {
                addLoyaltyCard();
            } else {
                finish();
            }
        } else {
            if (et_code.getText() == null) {
                final Snackbar snackbar = Snackbar
                        .make(content, getString(R.string.empty_loyalty_code), Snackbar.LENGTH_LONG);
                snackbar.show();
            } else {
                // Example: "12 3" trims to length 4 and saves directly, while "abc" has length 3
                // and opens the confirmation dialog, whose accept button still calls
                // addLoyaltyCard.
                if (!isValidCode(et_code.getText().toString().trim())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getString(R.string.warning_adding_loyalty_card));
                    builder.setMessage(getString(R.string.format_error_loyalty_card_code));
                    builder.setIcon(R.drawable.infoicon);
                    builder.setPositiveButton(getString(R.string.action_accept), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addLoyaltyCard();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                } else {
                    addLoyaltyCard();
                }
            }
        }
    }

    private boolean isValidCode(String code) {
        // The only format rule is length: four or more characters after the caller trims.
        return (code.length() >= 4);
    }

    /**
     * Leaves without saving and opens the card list screen.
     */
    public void cancel(View view) {
        Intent intent = new Intent(context, ListaTarjetasActivityFINAL.class);
        context.startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Same choice as accept for NFC cards: a complete read is saved on back, otherwise the
        // screen closes.
        if (is_nfc_card) {
            if (ready_to_save) {
                addLoyaltyCard();
            } else {
                finish();
            }
        } else {
            Intent intent = new Intent(context, NuevaTarjetaLoyaltyActivity.class);
            // NEW_TASK together with CLEAR_TASK clears the current task, so the template chooser
            // becomes the only screen in it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            finish();
        }
    }

    /**
     * Binds every view from the layout set in onCreate; the ids must exist there or the later
     * visibility calls fail with a null view.
     */
    public void bindViews() {
        content = (RelativeLayout) findViewById(R.id.content);
        logo = (ImageView) findViewById(R.id.logo);
        et_code = (EditText) findViewById(R.id.et_code);
        saldo = (TextView) findViewById(R.id.saldo);
        saldo_mensaje = (TextView) findViewById(R.id.saldo_mensaje);
        card_number = (TextView) findViewById(R.id.card_number);
        loading = (ProgressBar) findViewById(R.id.loading);
        saldo_container = (LinearLayout) findViewById(R.id.saldo_container);
        card_number_container = (LinearLayout) findViewById(R.id.card_number_container);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_accept = (Button) findViewById(R.id.btn_accept);
        image_nfc = (ImageView) findViewById(R.id.image_nfc);
        message_nfc = (TextView) findViewById(R.id.message_nfc);
        bot = (LinearLayout) findViewById(R.id.bot);
        top = (LinearLayout) findViewById(R.id.top);
        lineal_saldo = (LinearLayout) findViewById(R.id.lineal_saldo);
        lineal_card_ncf = (LinearLayout) findViewById(R.id.lineal_card_nfc);

        listView = (ListView) findViewById(R.id.list_card);
    }

    private void manageExtras() {
        // Both the extras and the data come from getIntent, which onNewIntent keeps up to date
        // with setIntent.
        Bundle extras = getIntent().getExtras();
        Uri data = getIntent().getData();

        boolean template_id = false;
        if (data != null) {
            Set<String> names = data.getQueryParameterNames();
            // Only the presence of the parameter is checked here; its value is read later and
            // passed on unchanged, even if it is empty.
            template_id = names.contains("id_Template");
        }
        // The id_Template route is checked first and wins over any extras. It needs NFC: an
        // unsupported device finishes at once, and disabled NFC shows a non-cancelable choice
        // between the settings screen and leaving.
        if (template_id) {
            if (MifareCardReader.isNfcSupported(context)) {
                if (MifareCardReader.isNfcEnabled(context)) {
                    lineal_saldo.setVisibility(View.VISIBLE);
                    lineal_card_ncf.setVisibility(View.GONE);
                    // The balance panel is shown first; the request that follows only stores the
                    // template and empresa and shows the tap prompt, so no read happens until a
                    // tag intent arrives.
                    getDataTemplateToGetKeys(data.getQueryParameter("id_Template"));
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle("Funcionalidades NFC")
                            .setCancelable(false)
                            .setMessage("Hay funcionalidades NFC, si quieres descubrirlas activa el NFC")
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The dedicated NFC settings action exists from API 16
                                    // (JELLY_BEAN); older devices are sent to the wireless
                                    // settings screen instead.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                                        startActivity(intent);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.background);
                    dialog.show();
                }
            } else {
                finish();
            }
        } else if (extras == null) {
            configureUI();
        } else {
            if (MifareCardReader.isTagDiscovered(getIntent())) {//Viene de nfc
                is_nfc_card = true;
                if (MifareCardReader.isNfcSupported(context)) {
                    if (MifareCardReader.isNfcEnabled(context)) {
                        // empresa is not cleared by onNewIntent, so after a list pick or a
                        // template request, the next tag goes straight to getKeys.
                        if (empresa == null) {//No hay empresa por lo que se listan las tarjetas NFC
                            getCardNFC();
                        } else {
                            getKeys();
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle("Funcionalidades NFC")
                                .setCancelable(false)
                                .setMessage("Hay funcionalidades NFC, si quieres descubrirlas activa el NFC")
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
                                            startActivity(intent);
                                        } else {
                                            Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                                            startActivity(intent);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.background);
                        dialog.show();
                    }
                } else {
                    finish();
                }
            } else {
                if (extras.getString("APP_NAME") != null) {//Viene de una aplicación externa
                    String APP_NAME = extras.getString("APP_NAME");
                    LoyaltyCards card = null;
                    // Clears the selected template in applicationManager, so later typed-code
                    // launches without a selection render nothing in configureUI.
                    applicationManager.setLoyaltyCards(card);
                    is_nfc_card = true;
                    configureUI_APP();
                } else {
                    // finish() does not return early, so the lines below still run; configureUI
                    // does nothing when no template is selected.
                    checkSelectedLoyalty();
                    configureUI();
                    code = extras.getString("CODE");
                    et_code.setText(code);
                }
            }
        }
    }

    /**
     * External-app layout: only the NFC picture, its message and the cancel button stay visible.
     */
    private void configureUI_APP() {
        image_nfc.setVisibility(View.VISIBLE);
        message_nfc.setVisibility(View.VISIBLE);
        saldo_container.setVisibility(View.GONE);
        card_number_container.setVisibility(View.GONE);
        et_code.setVisibility(View.GONE);
        btn_cancel.setVisibility(View.VISIBLE);
        btn_accept.setVisibility(View.GONE);
        logo.setVisibility(View.GONE);
    }


    /**
     * Typed-code layout; it is a no-op when applicationManager holds no selected template, which
     * leaves the layout as inflated.
     */
    private void configureUI() {
        if (applicationManager.getLoyaltyCards() != null) {
            image_nfc.setVisibility(View.GONE);
            message_nfc.setVisibility(View.GONE);
            lineal_card_ncf.setVisibility(View.GONE);
            lineal_saldo.setVisibility(View.VISIBLE);
            et_code.setVisibility(View.VISIBLE);
            saldo_container.setVisibility(View.GONE);
            card_number_container.setVisibility(View.GONE);
            logo.setVisibility(View.VISIBLE);
            // Clearing first cancels any pending Glide load into logo, so an earlier image request
            // cannot overwrite the new logo.
            Glide.clear(logo);
            Glide.with(context).load(applicationManager.getLoyaltyCards().getLogo()).crossFade().into(logo);
            String fontPath = context.getString(R.string.font_path);
            Typeface tf = Typeface.createFromAsset(context.getAssets(), fontPath);
            et_code.setTypeface(tf);
            btn_cancel.setVisibility(View.VISIBLE);
            btn_accept.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Read-result layout for the template from the nfckeys response. Cancel is hidden, so accept
     * (save or close) and back are the only exits.
     */
    private void configureUI_NFC() {
        if (template != null) {
            image_nfc.setVisibility(View.GONE);
            message_nfc.setVisibility(View.GONE);
            et_code.setVisibility(View.GONE);
            saldo_container.setVisibility(View.VISIBLE);
            card_number_container.setVisibility(View.VISIBLE);
            logo.setVisibility(View.VISIBLE);
            btn_cancel.setVisibility(View.GONE);
            btn_accept.setVisibility(View.VISIBLE);
            Glide.clear(logo);
            Glide.with(context).load(template.getLogo()).crossFade().into(logo);
            // The extra balance message appears only for one template name, compared ignoring
            // case; nothing here hides it again once shown.
            if (template.getName().toString().equalsIgnoreCase("aucorsa")){
                saldo_mensaje.setVisibility(View.VISIBLE);
            }
            String fontPath = context.getString(R.string.font_path);
            Typeface tf = Typeface.createFromAsset(context.getAssets(), fontPath);
            saldo.setTypeface(tf);
        }
    }

    private void hideSystemUI() {
        // Lays content out under the system bars with stable insets; it is reapplied on create,
        // resume and new intents because other windows can reset the flags.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void handleIntent(Intent data) {
        if (MifareCardReader.isTagDiscovered(data)) {
            Tag cardTag = data.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            MifareReadTask readTask = new MifareReadTask(this, nfckeysJSON, empresa);
            readTask.execute(cardTag);
        }
    }

    private boolean checkNfcCompatibleAndEnabled() {
        if (!MifareCardReader.isNfcSupported(this)) {
            showDialogMessage("Este dispositivo no dispone de NFC");
        } else if (!MifareCardReader.hasNfcFeature(this)) {
            showDialogMessage("Este dispositivo no soporta tarjetas NFC Mifare Classic");
        } else if (!MifareCardReader.isNfcEnabled(this)) {
            showDialogMessage("NFC está deshabilitado");
        } else {
            return true;
        }
        return false;
    }

    private void showDialogMessage(String message) {
        new AlertDialog.Builder(this).setTitle("Error")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Long Snackbar anchored to the root layout, used by onResult for read errors.
     */
    private void showSnackbarMessage(String message) {
        final Snackbar snackbar = Snackbar.make(content, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Starts a card read using the tag stored in the current intent and the keys from processKEYS;
     * onResult is expected to close the dialog.
     */
    private void readCardData() {
        ready_to_save = false;
        if (read_loading_dialog == null) {
            // Arguments: no title, indeterminate, not cancelable, so the user cannot dismiss it
            // while the read runs.
            read_loading_dialog = ProgressDialog.show(context, null, getString(R.string.loading_card_data), true, false);
        }
        Tag cardTag = (getIntent()).getParcelableExtra(NfcAdapter.EXTRA_TAG);
        MifareReadTask readTask = new MifareReadTask(this, nfckeysJSON, empresa);
        readTask.execute(cardTag);
    }

    private void closeProgressDialog() {
        // dismiss can throw once the dialog's window is no longer attached, for example after the
        // screen finished, so any failure is only logged.
        try {
            if (read_loading_dialog != null) {
                read_loading_dialog.dismiss();
                read_loading_dialog = null;
            }
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage());
        }
    }

    /**
     * Decodes the stored key, decrypts the server's key blob with it, and parses the result as
     * JSON into nfckeysJSON. It returns true only when both steps succeed; on any failure it logs,
     * returns false, and leaves nfckeysJSON with whatever it held before.
     */
    private boolean processKEYS(String cyphered_keys) {
        sk = preferences.getString("sk", "");
        try {
            String s = CryptoUtils.decrypt(CryptoUtils.decodeKey(sk), cyphered_keys);
            if (s != null) {
                nfckeysJSON = new JSONObject(s);
                if (nfckeysJSON != null) {
                    return true;
                }
            }
        } catch (AppException ae) {
            Log.e("Exception", " " + ae.getMessage());
        } catch (JSONException je) {
            Log.e("Exception", " " + je.getMessage());
        } catch (Throwable e) {
            Log.e("Exception", " " + e.getMessage());
        }
        return false;
    }


    /**
     * Non-cancelable dialog with two exits: the login screen or finishing this one.
     */
    private void showNoSessionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.error_no_session));
        builder.setMessage(getString(R.string.login_required));
        builder.setIcon(R.drawable.infoicon);
        builder.setCancelable(false);
        builder.setNeutralButton(getString(R.string.login), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                login();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Without a network connection it only shows a toast; otherwise it opens the login screen and
     * finishes this one.
     */
    private void login() {
        if (AppUtils.isNetworkAvailable(this)) {
            Intent intent = new Intent(context, LoginActivity.class);
            // SDK_INT greater than LOLLIPOP (21) means API 22 and up get the scene transition;
            // both branches finish this screen.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                ActivityOptionsCompat options =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this);
                ActivityCompat.startActivity(this, intent, options.toBundle());
                finish();
            } else {
                startActivity(intent);
                finish();
            }
        } else {
            AppUtils.showNoInternetToast(this);
        }
    }

    /**
     * Typed-code launches need a template already selected in applicationManager; without one the
     * user sees an error toast and the screen finishes.
     */
    private void checkSelectedLoyalty() {
        if (applicationManager.getLoyaltyCards() == null) {
            Toast.makeText(context, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Builds and sends the addL request. Example for an NFC card that read 12345678 and 1250:
     * "code" is "12345678" and "saldo" is the displayed text such as "12.50 €", not the raw
     * number, and "tem" is the template id.
     */
    private void addLoyaltyCard() {
        loading.setVisibility(View.VISIBLE);
        JSONObject intern_json = new JSONObject();
        try {
            int idTemplate = 0;
            intern_json.put("u", mail);
            intern_json.put("d", DateUtils.formatNow());
            intern_json.put("t", terminalId);
            if (!is_nfc_card) {
                // The typed path takes the template id from applicationManager and the trimmed
                // code; it relies on checkSelectedLoyalty having kept a template selected.
                idTemplate = applicationManager.getLoyaltyCards().getId();
                intern_json.put("code", et_code.getText().toString().trim());
            } else {
                idTemplate = template.getId();
                intern_json.put("saldo", saldo.getText().toString());
                intern_json.put("code", card_number.getText().toString());
            }
            intern_json.put("tem", idTemplate);
        } catch (Throwable t) {
        }

        AppUtils.addDeviceInfo(intern_json, context);
        // Device info is added before signing so it travels inside the signed payload; "addL"
        // names the server action.
        JSONObject encoded_json = AppUtils.buildSignedRequest
                ("addL", intern_json, terminalId, context);
        sendToAPI(encoded_json);
    }

    /**
     * Posts the signed JSON to the cards controller with 20-second connect and read timeouts.
     * Retrofit 1 delivers the callbacks on the Android main thread, so they can touch views
     * directly.
     */
    void sendToAPI(JSONObject json) {
        OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(20L, TimeUnit.SECONDS);
        client.setConnectTimeout(20L, TimeUnit.SECONDS);
        TypedInput typedInput;
        try {
            // getBytes("UTF-8") declares UnsupportedEncodingException; UTF-8 is always present in
            // Java, so the catch below only logs and hides the spinner.
            typedInput = new TypedByteArray("application/json", json.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_TARJETAS_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(client)).build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createAddLoyaltyCardRequest(typedInput,
                    new Callback<AddLoyaltyCardResponse>() {

                        @Override
                        public void success(AddLoyaltyCardResponse responseObject,
                                            Response response) {

                            loading.setVisibility(View.GONE);
                            // Success needs both r equal to "OK" and error code 0. The flag set in
                            // applicationManager comes before the card list opens; anything else
                            // shows "[Error: code] description".
                            if (responseObject.getR().equals("OK")) {
                                if (responseObject.getEc() == 0) {
                                    applicationManager.setLoading(true);
                                    Intent intent = new Intent(context, ListaTarjetasActivityFINAL.class);
                                    context.startActivity(intent);
                                    finish();
                                } else {
                                    Snackbar snackbar = Snackbar.make(content, "[Error: " + responseObject.getEc() + "] " + responseObject.getEd(), Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                }
                            } else {
                                Snackbar snackbar = Snackbar.make(content, "[Error: " + responseObject.getEc() + "] " + responseObject.getEd(), Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            loading.setVisibility(View.GONE);
                            if (retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)) {
                                Snackbar snackbar = Snackbar.make(content, "Error: \n" + retrofitError.getMessage(), Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                            Snackbar snackbar = Snackbar.make(content, "Error: \n" + retrofitError.getMessage(), Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the server for the template named by the deep link's id_Template, under the
     * "nfctemplate" action.
     */
    private void getDataTemplateToGetKeys(String id) {
        loading.setVisibility(View.VISIBLE);
        JSONObject intern_json = new JSONObject();
        try {
            intern_json.put("u", mail);
            intern_json.put("id_template", id);
        } catch (Throwable t) {
        }
        // The payload is logged before and after signing, through AppUtils.logMessage.
        AppUtils.logMessage("JSON-INTERNO", intern_json.toString());
        AppUtils.addDeviceInfo(intern_json, context);
        JSONObject encoded_json = AppUtils.buildSignedRequest
                ("nfctemplate", intern_json, terminalId, context);
        AppUtils.logMessage("JSON-EXTERNO", encoded_json.toString());
        sendToAPIGetDataTemplateNFC(encoded_json);
    }

    /**
     * Same transport as sendToAPI; on success it stores empresa and template for the later getKeys
     * call instead of starting a read.
     */
    void sendToAPIGetDataTemplateNFC(JSONObject json) {
        OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(20L, TimeUnit.SECONDS);
        client.setConnectTimeout(20L, TimeUnit.SECONDS);
        TypedInput typedInput;
        try {
            typedInput = new TypedByteArray("application/json", json.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_TARJETAS_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(client)).build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createGetDataTemplateNFCRequest(typedInput,
                    new Callback<GetDataTemplateNFC>() {

                        @Override
                        public void success(GetDataTemplateNFC responseObject,
                                            Response response) {

                            loading.setVisibility(View.GONE);
                            if (responseObject.getR().equals("OK")) {
                                if (responseObject.getEc() == 0) {
                                    if (responseObject.getTemplate() != null) {
                                        empresa = responseObject.getTemplate().getEmpresa();
                                        template = responseObject.getTemplate();
                                        // The prompt is built only when neither builder nor dialog
                                        // exists, so a repeated response does not stack a second
                                        // prompt.
                                        if (builder == null && dialog == null) {
                                            builder = new AlertDialog.Builder(context);
                                            builder.setTitle(getString(R.string.dialog_nfc_title))
                                                    .setCancelable(false)
                                                    .setMessage(getString(R.string.dialog_nfc_message))
                                                    .setIcon(android.R.drawable.ic_dialog_info);
                                            dialog = builder.create();
                                            dialog.getWindow().setBackgroundDrawableResource(R.drawable.background);
                                            dialog.show();
                                        }
                                    }
                                } else {
                                    Snackbar snackbar = Snackbar.make(content, "[Error: " + responseObject.getEc() + "] " + responseObject.getEd(), Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                }
                            } else {
                                Snackbar snackbar = Snackbar.make(content, "[Error: " + responseObject.getEc() + "] " + responseObject.getEd(), Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            loading.setVisibility(View.GONE);
                            if (retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)) {
                                Snackbar snackbar = Snackbar.make(content, "Error: \n" + retrofitError.getMessage(), Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                            Snackbar snackbar = Snackbar.make(content, "Error: \n" + retrofitError.getMessage(), Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the user's NFC-capable cards ("nfccard" action) when a tag arrived and no empresa
     * is known yet.
     */
    private void getCardNFC() {
        loading.setVisibility(View.VISIBLE);
        JSONObject intern_json = new JSONObject();
        try {
            intern_json.put("u", mail);
        } catch (Throwable t) {
        }
        AppUtils.logMessage("JSON-INTERNO", intern_json.toString());
        AppUtils.addDeviceInfo(intern_json, context);
        JSONObject encoded_json = AppUtils.buildSignedRequest
                ("nfccard", intern_json, terminalId, context);
        AppUtils.logMessage("JSON-EXTERNO", encoded_json.toString());
        sendToAPIGetCardNFC(encoded_json);
    }

    /**
     * Same transport as sendToAPI; the list it fills lets the user pick a company through
     * onClickCardNFC.
     */
    void sendToAPIGetCardNFC(JSONObject json) {
        OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(20L, TimeUnit.SECONDS);
        client.setConnectTimeout(20L, TimeUnit.SECONDS);
        TypedInput typedInput;
        try {
            typedInput = new TypedByteArray("application/json", json.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_TARJETAS_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(client)).build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createGetCardNFCRequest(typedInput,
                    new Callback<GetCardNFCResponse>() {

                        @Override
                        public void success(GetCardNFCResponse responseObject,
                                            Response response) {

                            loading.setVisibility(View.GONE);
                            // The list panel is shown before the result is checked, so an error
                            // response leaves an empty list panel behind the Snackbar.
                            lineal_saldo.setVisibility(View.GONE);
                            lineal_card_ncf.setVisibility(View.VISIBLE);
                            if (responseObject.getR().equals("OK")) {
                                if (responseObject.getEc() == 0) {
                                    if (responseObject.getTemplates() != null) {
                                        card_list = responseObject.getTemplates();
                                        // A new adapter is built on each response, replacing any
                                        // earlier list; a null template list leaves the previous
                                        // adapter in place.
                                        m_adapter = new CardNfcAdapter(activity, card_list);
                                        listView.setAdapter(m_adapter);
                                    }
                                } else {
                                    Snackbar snackbar = Snackbar.make(content, "[Error: " + responseObject.getEc() + "] " + responseObject.getEd(), Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                }
                            } else {
                                Snackbar snackbar = Snackbar.make(content, "[Error: " + responseObject.getEc() + "] " + responseObject.getEd(), Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            loading.setVisibility(View.GONE);
                            if (retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)) {
                                Snackbar snackbar = Snackbar.make(content, "Error: \n" + retrofitError.getMessage(), Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                            Snackbar snackbar = Snackbar.make(content, "Error: \n" + retrofitError.getMessage(), Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            loading.setVisibility(View.GONE);
        }
    }



    /**
     * Requests the encrypted Mifare keys for the current empresa ("nfckeys" action); the balance
     * panel is shown while it waits.
     */
    private void getKeys() {
        loading.setVisibility(View.VISIBLE);
        lineal_saldo.setVisibility(View.VISIBLE);
        lineal_card_ncf.setVisibility(View.GONE);
        JSONObject intern_json = new JSONObject();
        try {
            intern_json.put("u", mail);
            intern_json.put("company", empresa);
        } catch (Throwable t) {
        }
        AppUtils.logMessage("JSON-INTERNO", intern_json.toString());
        AppUtils.addDeviceInfo(intern_json, context);
        JSONObject encoded_json = AppUtils.buildSignedRequest
                ("nfckeys", intern_json, terminalId, context);
        AppUtils.logMessage("JSON-EXTERNO", encoded_json.toString());
        sendToAPIGetKeys(encoded_json);
    }

    /**
     * Same transport as sendToAPI; on success it configures the read layout, decrypts the keys,
     * and starts the card read.
     */
    void sendToAPIGetKeys(JSONObject json) {
        OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(20L, TimeUnit.SECONDS);
        client.setConnectTimeout(20L, TimeUnit.SECONDS);
        TypedInput typedInput;
        try {
            typedInput = new TypedByteArray("application/json", json.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_TARJETAS_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(client)).build();

            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createGetKeysRequest(typedInput,
                    new Callback<GetKeysResponse>() {

                        @Override
                        public void success(GetKeysResponse responseObject,
                                            Response response) {

                            loading.setVisibility(View.GONE);
                            if (responseObject.getR().equals("OK")) {
                                if (responseObject.getEc() == 0) {
                                    if (responseObject.getNfckeys() != null) {
                                        // The template and layout are set before decryption, so
                                        // the read layout appears even when processKEYS fails and
                                        // only the error Snackbar follows.
                                        template = responseObject.getTemplate();
                                        configureUI_NFC();
                                        if (processKEYS(responseObject.getNfckeys())) {
                                            readCardData();
                                        } else {
                                            final Snackbar snackbar = Snackbar.make(content, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG);
                                            snackbar.show();
                                        }
                                    } else {
                                        final Snackbar snackbar = Snackbar.make(content, context.getString(R.string.unexpected_error), Snackbar.LENGTH_LONG);
                                        snackbar.show();
                                    }
                                } else {
                                    Snackbar snackbar = Snackbar.make(content, "[Error: " + responseObject.getEc() + "] " + responseObject.getEd(), Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                }
                            } else {
                                Snackbar snackbar = Snackbar.make(content, "[Error: " + responseObject.getEc() + "] " + responseObject.getEd(), Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            loading.setVisibility(View.GONE);
                            if (retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)) {
                                Snackbar snackbar = Snackbar.make(content, "Error: \n" + retrofitError.getMessage(), Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                            Snackbar snackbar = Snackbar.make(content, "Error: \n" + retrofitError.getMessage(), Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            loading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResult(long result1, long result2) {
        closeProgressDialog();
        if (dialog!=null){
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
        // -11 in result1 is the value that triggers the card-lost message. The placeholders are
        // reset and the tap prompt is shown again, waiting for another tag intent.
        if (result1 == -11) {
            showSnackbarMessage(context.getResources().getString(R.string.nfc_card_lost));
            saldo.setText("---,-- €");
            card_number.setText("----------");
            builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.dialog_nfc_title))
                    .setCancelable(false)
                    .setMessage(getString(R.string.dialog_nfc_message))
                    .setIcon(android.R.drawable.ic_dialog_info);
            dialog = builder.create();
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.background);
            dialog.show();
        } else {
            // -1 marks a value that could not be read; saving needs both values valid, but each
            // valid value is still shown on its own.
            boolean result1_ok = result1 != -1;
            boolean result2_ok = result2 != -1;
            if (result1_ok && result2_ok) {
                ready_to_save = true;
            } else {
                showSnackbarMessage(context.getResources().getString(R.string.error_loading_card_data));
            }
            if (result1_ok) {
                card_number.setText(String.valueOf(result1));
            } else {
                card_number.setText("Error");
            }
            if (result2_ok) {
                DecimalFormat df = new DecimalFormat("#0.00");
                // Example: result2 = 1250 gives 12.5, and the "#0.00" pattern prints "12.50", or
                // "12,50" under locales using a comma, followed by " €"; result2 = 5 gives "0.05".
                double saldoToDouble = (result2 * 1.0) / 100;
                String saldoToString = df.format(Double.valueOf((float) saldoToDouble));
                saldo.setText(saldoToString + " €");
            } else {
                saldo.setText("Error");
            }
            card_number.setVisibility(View.VISIBLE);
            saldo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClickCardNFC(String template_empresa) {
        empresa=template_empresa;
        lineal_saldo.setVisibility(View.VISIBLE);
        lineal_card_ncf.setVisibility(View.GONE);
        builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.dialog_nfc_title))
                .setCancelable(false)
                .setMessage(getString(R.string.dialog_nfc_message))
                .setIcon(android.R.drawable.ic_dialog_info);
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.background);
        dialog.show();
    }

}
