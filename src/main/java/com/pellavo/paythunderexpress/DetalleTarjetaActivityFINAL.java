/*
 * Shows the details of one card and lets the user act on it: a front and back face in fragments, a
 * balance or operations list depending on the card type, an action list, fund transfers by email
 * or phone, marking the card as default, and deleting it. The card comes either as a serialized
 * object or as separate intent extras, with user data read from SharedPreferences. Each server
 * call builds a JSON object with the user, time and card id, adds device data, wraps it through
 * AppUtils and posts it with Retrofit; the callbacks update views or open dialogs. Dialog answers
 * come back through respButtonAccept under the request code they were opened with. The
 * operationsLoaded and actionsLoaded flags and their adapters cache the lists between calls, and
 * the transfer methods read the email and phone fields that the dialogs create, so a dialog must
 * be opened before its transfer runs.
 */
package com.pellavo.paythunderexpress;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.adapter.ActionListAdapter;
import com.pellavo.paythunderexpress.adapter.CcItemAdapter;
import com.pellavo.paythunderexpress.adapter.OperationAdapter2;
import com.pellavo.paythunderexpress.dialog.AcceptDialog;
import com.pellavo.paythunderexpress.dialog.MessageDialog;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.exceptions.AppException;
import com.pellavo.paythunderexpress.fragments.CardBackFragment;
import com.pellavo.paythunderexpress.fragments.CardFrontFragment;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.DialogButtonListener;
import com.pellavo.paythunderexpress.model.Action;
import com.pellavo.paythunderexpress.model.CCItemData;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.GenericCardModel;
import com.pellavo.paythunderexpress.model.ResponseCardList;
import com.pellavo.paythunderexpress.model.responses.ActionListResponse;
import com.pellavo.paythunderexpress.model.responses.OperationListResponse;
import com.pellavo.paythunderexpress.model.responses.OperationModel;
import com.pellavo.paythunderexpress.model.responses.TransferFundsResponse;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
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
 * Implements DialogButtonListener so AcceptDialog and MessageDialog report button presses back
 * through respButtonAccept, respButtonCancel and respOnCancelListener, together with the request
 * code each dialog was opened with.
 */
public class DetalleTarjetaActivityFINAL extends BaseActivity2 implements DialogButtonListener {

    /**
     * Card shown on screen, taken from the "TARJETA" extra. It stays null when the activity is
     * opened with separate card extras instead, yet the fragments, the menu and the layout choices
     * read it directly.
     */
    private GenericCardModel card = null;

    private TextView saldoText;

    private ImageView deleteImage;
    private ImageView cardImage;
    private ImageView favoriteImage;

    private Switch operationsSwitch;
    private TextView actionListLabel;
    private RelativeLayout cardLayout;

    private LinearLayout walletActionsContainer;
    private LinearLayout operationsButtonLayout;

    private LinearLayout actionLayout;
    private LinearLayout saldoLayout;

    private ScrollView contentScroll;

    private ListView actionsList;
    private ListView operationsList;

    /**
     * Kept from onCreateOptionsMenu so the rotate item and the balance item can be changed later;
     * it is null until the menu has been created.
     */
    private Menu optionsMenu;
    /**
     * The email and phone fields live in dialogs and are reassigned each time a transfer dialog
     * opens, and the transfer methods read them afterwards. fundsEditText is bound once from the
     * activity layout in bindViews.
     */
    private EditText emailEditText, phoneEditText, fundsEditText;

    /**
     * Created only when a non-empty operation list arrives; showOperations relies on it staying
     * null otherwise and catches the resulting NullPointerException.
     */
    private OperationAdapter2 operationsAdapter;

    private Context context;
    /**
     * Request codes handed to the dialog helpers and matched again in respButtonAccept and the two
     * cancel callbacks; each value must stay distinct so that a dialog's answer reaches the right
     * branch.
     */
    private final int codeDeleteFail = 0;
    private final int codeDeleteCardOne = 1;

    private final int codeSetDefault = 2;
    private final int codeConfirmDelete = 3;
    private final int codeDeleteDone = 4;
    private final int codeLoadOperationsFail = 5;
    private final int codeDefaultDone = 6;
    private final int codeDefaultFail = 7;

    /**
     * Value stored under the "sk" preference; parseActions decodes it with CryptoUtils.decodeKey
     * and uses the result to decrypt the action list sent by the server.
     */
    private String secretKey;
    private SharedPreferences prefs4 = null;
    private ApplicationManager appManager = null;
    /**
     * Id of the card stored as default in preferences, or "" when none is stored; compared with
     * cardId to pick the favourite icon and to skip the set-default dialog.
     */
    private String defaultCardId = null;

    /**
     * Country-code choices for the phone transfer spinner, built once in initCcItems; their order
     * also decides which prefix isPhoneValid matches first.
     */
    private ArrayList<CCItemData> ccItems;
    private CcItemAdapter ccAdapter;
    private String userPhone = null;
    private String phoneCountryCode = null;

    /**
     * Terminal id from preferences, put into the transfer payloads and passed to every AppUtils
     * wrapping call.
     */
    private String terminalId;

    private String cardAlias = null;
    private String cardPan = null;
    private String cardExpiry = null;
    private String cardId = null;
    /**
     * Value of the "res" extra; only "0" leads to building the screen from separate extras.
     */
    private String responseCode = null;

    private Spinner ccSpinner;

    private ActionListAdapter actionsAdapter;

    private String userEmail = null;
    private ProgressDialog progressDialog = null;
    /**
     * Set once a request has answered "OK", so later switch toggles or calls to showActions reuse
     * the loaded lists instead of asking the server again.
     */
    private boolean operationsLoaded = false;
    private boolean actionsLoaded = false;
    private int currencyCode = 0;
    /**
     * Balance as a string of cents, such as "150075" for 1500.75; parseAmount inserts the decimal
     * point before the value is shown.
     */
    private String balanceText = null;

    private String currencyName = null;
    private String actionExtra;
    /**
     * Request code for the contact picker started in pickContact and matched again in
     * onActivityResult.
     */
    private final int contactPickRequest = 111;

    private Float amountA = 0f;
    private Float amountB = 0f;
    private Float amountC = 0f;
    private Float amountD = 0f;
    private Float amountE = 0f;
    private Float amountF = 0f;

    private boolean flipPending = false;
    /**
     * True while the back fragment is on screen; flipCard uses it to choose between popping the
     * back stack and pushing the back face.
     */
    private boolean cardShowingBack = false;

    /**
     * Last connectivity state seen, so that onEvent reloads operations only on a change from
     * offline to online.
     */
    private boolean isOnline = false;


    /**
     * Reads the card either from the serialized "TARJETA" extra or, when that is missing, from
     * separate extras guarded by the "res" code. Both paths end in bindViews, which needs cardId
     * and defaultCardId set first. Afterwards it reports a screen view to the analytics tracker
     * and adds the front face fragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window's card data out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_detalle_tarjeta_final);
        // Locks the screen to portrait. ADJUST_PAN moves the window so the focused field stays
        // visible when the keyboard opens, instead of resizing the layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        context = this;

		appManager = (ApplicationManager) getApplicationContext();

		//SharedPreference instance
		prefs4 = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // Starting connectivity value for onEvent, which compares each later change against it.
        isOnline = AppUtils.isNetworkAvailable(context);

        flipPending = false;
        cardShowingBack = false;

        // Built before any dialog can open, since telephoneTransferMethod hands this list to the
        // spinner adapter.
        initCcItems();

        //We get the extras from the previous Activity
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // The extras carry either the whole card as a serialized object or its fields one by
            // one; a null card selects the second form.
            card = (GenericCardModel) extras.getSerializable("TARJETA");
            userEmail = prefs4.getString("email", "");
            terminalId = prefs4.getString("terminal_id", "");

            if (card != null) {
                cardPan = card.getPan();
                cardAlias = card.getAlias();
                cardExpiry = card.getCadM() + "/" + card.getCadA();
                cardId = card.getIdTarjeta();

                userPhone = prefs4.getString("telefono", "");
                defaultCardId = prefs4.getString("default_card", "");
                secretKey = prefs4.getString("sk", "");

                currencyCode = card.getMon();
                balanceText = card.getSaldoMon();
                currencyName = card.getDivisaMon();

                // Called only after every card field is set, because bindViews reads cardId,
                // defaultCardId and card.
                bindViews();
            } else {
                responseCode = extras.getString("res");
                if (responseCode == null) {
                    // Missing values are turned into empty strings here and below, so the equals
                    // check that follows never runs on null.
                    responseCode = "";
                }

                if (responseCode.equals("0")) {
                    cardAlias = extras.getString("at");
                    if (cardAlias == null) {
                        cardAlias = "";
                    }
                    userPhone = extras.getString("tf");
                    if (userPhone == null) {
                        userPhone = "";
                    }
                    phoneCountryCode = extras.getString("tf.cc");
                    if (phoneCountryCode == null) {
                        phoneCountryCode = "";
                    }

                    cardPan = extras.getString("tar");
                    if (cardPan == null) {
                        cardPan = "";
                    }

                    // The expiry is built only when both the month and the year extras are
                    // present; otherwise it stays empty.
                    String edm = extras.getString("edm");
                    String eda = extras.getString("eda");
                    if (edm == null || eda == null) {
                        cardExpiry = "";
                    } else {
                        cardExpiry = edm + "/" + eda;
                    }

                    cardId = extras.getString("idt");
                    if (cardId == null) {
                        cardId = "";
                    }

                    actionExtra = extras.getString("a");
                    if (actionExtra == null) {
                        actionExtra = "";
                    }
                    // If there is no default card yet, this one becomes the default
                    defaultCardId = prefs4.getString("default_card", "");
                    // An empty string means no default is stored, so the first card added this way
                    // is saved as the default; commit writes the preference synchronously.
                    if (defaultCardId.equals("")){
                        SharedPreferences.Editor editor = prefs4.edit();
                        editor.putString("default_card", cardId);
                        editor.commit();
                    }

                    bindViews();

                } else {
                    // Any other "res" value shows an error and opens the card list screen; this
                    // activity is not finished here.
                    String error = getString(R.string.error_adding_card);
                    Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                    startActivity(new Intent(context, ListaTarjetasActivityFINAL.class));
                }
            }
        }

        // cardAlias stays null when no extras were passed, leaving the title empty.
        setTitle(cardAlias);
        // Sends one screen-view hit to the app's analytics tracker, labelled with the activity
        // title string.
        Tracker t = ( (ApplicationManager) getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        String screenLabel = getString(R.string.title_activity_detalle_tarjeta);
        t.setScreenName(screenLabel);
        t.send(new HitBuilders.AppViewBuilder().build());

        // Added only on first creation: after a recreation the fragment manager restores its
        // fragments by itself, and adding the front face again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.relative_tarjeta, CardFrontFragment.newInstance(card))
                    .commit();
        }
    }


    @Override
    protected void onResume(){
        super.onResume();
    }


    /**
     * Handles the contact picker result. The number from the picked phone row is reduced to
     * digits, put in the phone field and checked with isPhoneValid; a cancelled pick clears the
     * field.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case (contactPickRequest):
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    // The returned URI points at a single phone data row, so the first cursor row
                    // holds the chosen number.
                    Cursor c =  getContentResolver().query(contactData, null, null, null, null);
                    c.moveToFirst();
                    int phoneColumnNr = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int nameColumnNr = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    String phone = c.getString(phoneColumnNr);

                    String name = c.getString(nameColumnNr);

                    // For example "+34 612-345-678" becomes "34612345678". With 11 digits
                    // isPhoneValid takes its long branch, finds +34, leaves "612345678" in the
                    // field and selects +34 in the spinner.
                    phoneEditText.setText(digitsOnly(phone));
                    if (! isPhoneValid()) {
                        showInvalidPhoneDialog();
                    }
                } else {
                    phoneEditText.setText("");
                }

            default:
                break;
        }
    }

    /**
     * Inflates the menu and keeps a reference in optionsMenu. The rotate item can only be updated
     * once this has run, because the menu does not exist earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_detalle_tarjeta_final, menu);
        optionsMenu = menu;
        updateRotateMenuItem();
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.rotate:
                // flipCard does not read its view argument, so null is passed.
                flipCard(null);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the rotate action only when the card has back-face data, since there is nothing to
     * flip to otherwise.
     */
    private void updateRotateMenuItem() {
        MenuItem rotateItem = optionsMenu.findItem(R.id.rotate);
        if (card.getBackCard() != null) {
            rotateItem.setVisible(true);
        } else {
            rotateItem.setVisible(false);
        }
    }

    //Flip card animation
    public void flipCard(View view) {

        flipPending = false;

        // Going back pops the transaction pushed below, which plays its pop animations (left in
        // and left out) and restores the front fragment.
        if (cardShowingBack) {
            getFragmentManager().popBackStack();
            cardShowingBack = false;
        } else {
            cardShowingBack = true;

            // The four animators are enter, exit, pop-enter and pop-exit. addToBackStack makes the
            // replacement reversible through popBackStack.
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                            R.animator.card_flip_left_in, R.animator.card_flip_left_out)
                    .replace(R.id.relative_tarjeta, CardBackFragment.newInstance(card))
                    .addToBackStack(null).commit();
        }
    }


    /**
     * Called from the layout with the tapped view. It refuses with a snackbar when the amount
     * field parses to zero; otherwise it opens a dialog asking for the receiver's email.
     */
    public void emailTransferMethod(View view) {

        if (!hasFundsToTransfer() ) {
            Snackbar.make(contentScroll, context.getString(R.string.funds_invalid), Snackbar.LENGTH_LONG).show();

        } else {
            LayoutInflater li = LayoutInflater.from(this);
            View promptsView = li.inflate(R.layout.dialog_email, null);
            emailEditText = (EditText) promptsView.findViewById(R.id.et_email);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.traspasar))
                    .setView(promptsView)
                    .setMessage(getString(R.string.insert_email))
                    .setNegativeButton(getString(R.string.action_cancel), null)
                    .setPositiveButton(getString(R.string.action_transfer), new DialogInterface.OnClickListener() {
                        // The empty listener only makes the builder create the positive button;
                        // its real handler is attached after show.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            emailEditText.requestFocus();

            // The dialog only closes once a valid email was entered
            Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Patterns.EMAIL_ADDRESS check; emailTransfer reads emailEditText while
                    // building the request, before the dialog is dismissed.
                    boolean isValid = isValidEmail(emailEditText.getText().toString());
                    if (isValid) {
                        emailTransfer();
                        alertDialog.dismiss();
                    } else {
                        emailEditText.setError(getString(R.string.insert_valid_email));
                    }
                }
            });
        }
    }


    /**
     * Same flow as the email transfer, but the dialog also holds a country-code spinner and a
     * contact picker button. ccSpinner and ccAdapter are replaced on each opening and read later
     * by isPhoneValid and phoneTransfer.
     */
    public void telephoneTransferMethod(View view) {

        if (!hasFundsToTransfer() ) {
            Snackbar.make(contentScroll, context.getString(R.string.funds_invalid), Snackbar.LENGTH_LONG).show();

        } else {
            LayoutInflater li = LayoutInflater.from(this);
            View promptsView = li.inflate(R.layout.dialog_phone, null);

            ccSpinner = (Spinner) promptsView.findViewById(R.id.spinner_CC);
            ccSpinner.setVisibility(View.VISIBLE);

            // New adapter over the shared ccItems list; isPhoneValid finds spinner positions
            // through it with getPosition.
            ccAdapter = new CcItemAdapter(this, R.layout.cc_row, R.id.txt, ccItems);

            // Set the adapter data on the Spinner which binds data to spinner
            ccSpinner.setAdapter(ccAdapter);

            phoneEditText = (EditText) promptsView.findViewById(R.id.et_number);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.traspasar))
                    .setView(promptsView)
                    .setMessage(getString(R.string.introduce_telf))
                    .setNegativeButton(getString(R.string.action_cancel), null)
                    .setPositiveButton(getString(R.string.action_transfer), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            phoneEditText.requestFocus();

            ImageButton btnContactPicker = (ImageButton) promptsView.findViewById(R.id.btn_contact_picker);
            btnContactPicker.setBackgroundColor(getResources().getColor(R.color.primary));
            btnContactPicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickContact();
                }
            });

            Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Two checks in turn: Patterns.PHONE accepts general phone formats, then
                    // isPhoneValid applies the length rules and may move a leading country code
                    // into the spinner.
                    boolean isValid = isValidPhone(phoneEditText.getText().toString());
                    if (isValid) {
                        if (! isPhoneValid()) {
                            showInvalidPhoneDialog();
                        } else {
                            // phoneTransfer still reads the field and the spinner after dismissal,
                            // because the fields keep references to those views.
                            alertDialog.dismiss();
                            phoneTransfer();
                        }
                    } else {
                        phoneEditText.setError(getString(R.string.insert_valid_phone));
                    }
                }
            });
        }
    }


	//Get the last operations from the server by using Retrofit
    public void showOperations() {
        // The first call fetches operations from the server when online; later calls only show the
        // cached list again.
        if (!operationsLoaded) {

            //Make mandatory online operations
            if (AppUtils.isNetworkAvailable(context)) {
                requestOperations();
            }
            else {
                String message = context.getString(R.string.no_operaciones_internet);
                Snackbar.make(contentScroll, message, Snackbar.LENGTH_LONG).show();
            }
        } else {
            // The flag is also set when the server returned an empty or null list. In that case no
            // adapter was created and getCount throws, and the catch turns this into the same
            // no-operations message.
            try {
                if (operationsAdapter.getCount() > 0) {
                    operationsList.setVisibility(View.VISIBLE);
                } else {
                    String message = context.getString(R.string.no_operaciones);
                    Snackbar.make(contentScroll, message, Snackbar.LENGTH_LONG).show();
                }
            } catch (NullPointerException e) {
                String message = context.getString(R.string.no_operaciones);
                Snackbar.make(contentScroll, message, Snackbar.LENGTH_LONG).show();
            }
        }
    }

	//Request for operations to the server by using Retrofit
    private void requestOperations() {
        // The payload holds the user email under "u", the current time under "d" and the card id
        // under "idt". Exceptions while filling it are ignored and the request is still sent.
        JSONObject ua = new JSONObject();
        try {
            ua.put("u", userEmail);
            ua.put("d", DateUtils.formatNow());
            ua.put("idt", cardId);
        } catch (Throwable t) {}
        // Device details are added, and the object is wrapped by AppUtils.buildSignedRequest with
        // the operation name and the terminal id; the wrapped object is what gets sent.
        AppUtils.addDeviceInfo(ua, context);
        JSONObject re = AppUtils.buildSignedRequest("operations.list", ua, terminalId, context);
        sendOperationsRequest(re);
    }


	//Send the request for operations by using Retrofit
    private void sendOperationsRequest(JSONObject requestObj) {
        // A new client is created for each request, with 20-second read and connect timeouts; no
        // client is shared between calls.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        try {
            // The JSON goes out as a raw UTF-8 body; getBytes with "UTF-8" is what declares the
            // UnsupportedEncodingException caught below.
            TypedByteArray request = new TypedByteArray("application/json", requestObj.toString().getBytes("UTF-8"));
            // Operations go to the client controller endpoint, while the transfer, default, delete
            // and action calls below use the card controller endpoint.
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();
            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            // Retrofit 1 runs callbacks on the Android main thread, so these callbacks can change
            // views directly.
            apiService.createGetOperationsRequest(request, new Callback<OperationListResponse>() {

                @Override
                public void success(OperationListResponse resp, Response response) {
                    dismissProgress();
                    // Only "OK" marks the list as loaded. Any other result shows the server's
                    // error text in a dialog with codeLoadOperationsFail, and a later toggle asks
                    // the server again.
                    if (resp.getR().equals("OK")) {
                        operationsLoaded = true;
                        showOperationsList(resp.getOps());
                    }
                    else {
                        AcceptDialog.showAcceptDialog(context, DetalleTarjetaActivityFINAL.this, codeLoadOperationsFail, getString(R.string.error), resp.getEd(), false);
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                    // No progress dialog is opened for this request, but dismissProgress accepts a
                    // null or hidden dialog.
                    dismissProgress();

                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), "Error: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    Toast.makeText(getApplicationContext(), "Error: \n" + error.getMessage(), Toast.LENGTH_LONG).show();

                }
            });

        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            dismissProgress();
        }
    }


    /**
     * Opens a progress dialog, then builds the transfer payload from the amount field and the
     * email dialog field; sendTransferRequest closes the dialog in each of its callbacks.
     */
    public void emailTransfer() {

        progressDialog = ProgressDialog.show(context, null, getString(R.string.transferring_funds));

        JSONObject ua = new JSONObject();
        try {
            ua.put("u", userEmail);
            ua.put("t", terminalId);
            ua.put("d", DateUtils.formatNow());
            ua.put("idt", cardId);
            // The amount is sent as cents without a point: the field text " 12.50" becomes "1250".
            ua.put("amount", normalizeAmount(fundsEditText.getText().toString()));
            ua.put("receiverEmail", emailEditText.getText().toString());
        } catch (Throwable t) {}
        AppUtils.addDeviceInfo(ua, context);
        // Wrapped with AppUtils.buildSignedEnvelope under "sm", the same wrapping the phone
        // transfer uses.
        JSONObject re = AppUtils.buildSignedEnvelope("sm", ua, terminalId, context);
        sendTransferRequest(re);
    }


    /**
     * Same payload as the email transfer, but with the phone number and the spinner's country code
     * in place of an email.
     */
    public void phoneTransfer() {

        progressDialog = ProgressDialog.show(context, null, getString(R.string.transferring_funds));

        JSONObject ua = new JSONObject();
        try {
            ua.put("u", userEmail);
            ua.put("t", terminalId);
            ua.put("d", DateUtils.formatNow());
            ua.put("idt", cardId);
            ua.put("amount", normalizeAmount(fundsEditText.getText().toString()));
            ua.put("phone", phoneEditText.getText().toString());
            // The cast relies on the spinner adapter holding CCItemData rows; the code text, such
            // as "+34", is what gets sent.
            ua.put("phoneCC", ((CCItemData)ccSpinner.getSelectedItem()).getText());
        } catch (Throwable t) {}
        AppUtils.addDeviceInfo(ua, context);
        JSONObject re = AppUtils.buildSignedEnvelope("sm", ua, terminalId, context);
        sendTransferRequest(re);
    }


    //Send the funds transfer request to the server by using Retrofit
    private void sendTransferRequest(JSONObject requestObj) {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);

        // Cleared after the payload is built, since both callers read the amount first; the text
        // watcher then rewrites the empty text as " 0.00".
        fundsEditText.setText("");

        try {
            TypedByteArray request = new TypedByteArray("application/json", requestObj.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_TARJETAS_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();
            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createTransferFundsRequest(request, new Callback<TransferFundsResponse>() {

                @Override
                public void success(TransferFundsResponse resp, Response response) {

                    dismissProgress();

                    if (resp.getR().equals("OK")) {

                        // An "OK" without card data is treated as an error and reported with
                        // codeLoadOperationsFail.
                        if (resp.getTarjeta() == null){
                            AcceptDialog.showAcceptDialog(context, DetalleTarjetaActivityFINAL.this, codeLoadOperationsFail, getString(R.string.error), getString(R.string.error_no_card_data), false);
                        }else{
                            // New balance in cents. For "99950" the snackbar reads the transfer-OK
                            // text followed by "999.50€", which is the remaining balance, not the
                            // amount transferred.
                            String saldoTarjeta = resp.getTarjeta().getSaldoMon();
                            if (saldoTarjeta != null){
                                balanceText = saldoTarjeta;

                                Float amount = parseAmount(balanceText);

                                try{
                                    updateBalance(balanceText);

                                    String title = context.getString(R.string.transfer_OK) + " " + formatAmount(amount) + "\u20AC";
                                    Snackbar.make(contentScroll, title, Snackbar.LENGTH_LONG).show();

                                }catch(Exception e){

                                    String title = context.getString(R.string.transfer_OK_with_Errors);
                                    Snackbar.make(contentScroll, title, Snackbar.LENGTH_LONG).show();
                                    // Sets the application manager's loading flag when the new
                                    // balance could not be shown; the same flag is set when a
                                    // delete or a set-default completes.
                                    appManager.setLoading(true);
                                }
                            }else{
                                // Without a balance, the menu's balance item shows dashes; this
                                // needs optionsMenu to exist already.
                                MenuItem item = optionsMenu.findItem(R.id.saldo);
                                item.setTitle(getString(R.string.saldo) + " ---.-- \u20AC");

                                String title = context.getString(R.string.transfer_OK_with_Errors);
                                Snackbar.make(contentScroll, title, Snackbar.LENGTH_LONG).show();
                                appManager.setLoading(true);
                            }
                        }
                    } else {
                        // For a non-OK result, the server's error text is shown in a snackbar.
                        String title = resp.getEd();
                        Snackbar.make(contentScroll, title, Snackbar.LENGTH_LONG).show();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    dismissProgress();
                    // Both branches build the same message, so network errors and other errors
                    // read alike to the user.
                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        String message = "Hubo un error con la conexión: \n" + error.getMessage();
                        Snackbar.make(contentScroll, message, Snackbar.LENGTH_LONG).show();
                    } else {
                        String message = "Hubo un error con la conexión: \n" + error.getMessage();
                        Snackbar.make(contentScroll, message, Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            dismissProgress();
        }
    }

    /**
     * Asks the server to make this card the default; called from respButtonAccept when the
     * set-default dialog is accepted.
     */
    public void setDefaultCard() {

        progressDialog = ProgressDialog.show(context, null, getString(R.string.deleting_card));

        JSONObject ua = new JSONObject();
        try {
            ua.put("u", userEmail);
            ua.put("d", DateUtils.formatNow());
            ua.put("idt", cardId);
        } catch (Throwable t) {}
        AppUtils.addDeviceInfo(ua, context);
        JSONObject re = AppUtils.buildSignedRequest("default", ua, terminalId, context);
        sendSetDefaultRequest(re);
    }


    private void sendSetDefaultRequest(JSONObject requestObj) {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);

        try {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_TARJETAS_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();
            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            // Unlike the operation, transfer and action calls, the JSON is passed as a plain
            // string rather than a typed byte body.
            apiService.createDefaultRequest(requestObj.toString(), new Callback<ResponseCardList>() {

                @Override
                public void success(ResponseCardList list, Response response) {

                    dismissProgress();

                    // Status code 0 goes straight to the codeDefaultDone branch, which sets the
                    // loading flag and finishes the activity. Any other code is shown as code,
                    // then "->", then the message; status 3 with message "x" shows "3->x".
                    if (list.getStatus_code() == 0) {
                        DetalleTarjetaActivityFINAL.this.respButtonAccept(codeDefaultDone);
                    } else {
                        String msg = list.getStatus_code() + "->" + list.getStatus_msg();
                        AcceptDialog.showAcceptDialog(context, DetalleTarjetaActivityFINAL.this, codeDefaultFail, getString(R.string.error), msg, false);
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                    dismissProgress();

                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        String message = "Hubo un error con la conexión: \n" + error.getMessage();
                        Snackbar.make(contentScroll, message, Snackbar.LENGTH_LONG).show();
                    } else {
                        String message = "Hubo un error con la conexión: \n" + error.getMessage();
                        Snackbar.make(contentScroll, message, Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Throwable t) {
            // Any exception while building the adapter or making the call is logged, and the
            // progress dialog is closed.
            Log.e("Error", t.getMessage());
            dismissProgress();
        }
    }


    /**
     * Deletes this card on the server. It is reached through the confirmation dialog, so the user
     * has agreed before the request goes out.
     */
    public void deleteCard() {

        progressDialog = ProgressDialog.show(context, null, getString(R.string.deleting_card));

        JSONObject ua = new JSONObject();
        try {
            ua.put("u", userEmail);
            ua.put("d", DateUtils.formatNow());
            ua.put("idt", cardId);
        } catch (Throwable t) {}
        AppUtils.addDeviceInfo(ua, context);
        JSONObject re = AppUtils.buildSignedRequest("dt", ua, terminalId, context);
        sendDeleteRequest(re);
    }


    private void sendDeleteRequest(JSONObject requestObj) {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);

        try {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_TARJETAS_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();
            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createDeleteRequest(requestObj.toString(), new Callback<ResponseCardList>() {

                @Override
                public void success(ResponseCardList list, Response response) {

                    dismissProgress();

                    // On status 0 the activity sets the loading flag and finishes. On other codes,
                    // accepting the error dialog shows a generic delete-error toast.
                    if (list.getStatus_code() == 0) {
                        DetalleTarjetaActivityFINAL.this.respButtonAccept(codeDeleteDone);
                    } else {

                        String msg = list.getStatus_code() + "->" + list.getStatus_msg();
                        AcceptDialog.showAcceptDialog(context, DetalleTarjetaActivityFINAL.this, codeDeleteFail, getString(R.string.error), msg, false);
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                    dismissProgress();

                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        String message = "Hubo un error con la conexión: \n" + error.getMessage();
                        Snackbar.make(contentScroll, message, Snackbar.LENGTH_LONG).show();
                    } else {
                        String message = "Hubo un error con la conexión: \n" + error.getMessage();
                        Snackbar.make(contentScroll, message, Snackbar.LENGTH_LONG).show();
                    }

                }
            });
        } catch (Throwable t) {
            Log.e("Error", t.getMessage());
            dismissProgress();
        }
    }


    /**
     * Ten fixed entries. Their order matters, because isPhoneValid returns on the first code that
     * prefixes the number.
     */
    private void initCcItems() {
        ccItems = new ArrayList<>();
        ccItems.add(new CCItemData("+34", R.drawable.es));
        ccItems.add(new CCItemData("+1", R.drawable.us));
        ccItems.add(new CCItemData("+39", R.drawable.it));
        ccItems.add(new CCItemData("+44", R.drawable.gb));
        ccItems.add(new CCItemData("+46", R.drawable.se));
        ccItems.add(new CCItemData("+49", R.drawable.de));
        ccItems.add(new CCItemData("+51", R.drawable.per));
        ccItems.add(new CCItemData("+52", R.drawable.mex));
        ccItems.add(new CCItemData("+353", R.drawable.ir));
        ccItems.add(new CCItemData("+507", R.drawable.pan));

    }


    // Long numbers must carry a known country code, which is moved to the spinner;
    // short ones are checked against the length expected for the selected code.
    private boolean isPhoneValid() {

        // More than 10 characters means the number is taken to include its country code.
        if (phoneEditText.getText().length() > 10) {

            String origNumber = phoneEditText.getText().toString();
            String number;

            // A missing "+" is added, so "34612345678" and "+34612345678" are handled alike; after
            // that, only a 12-character result can pass.
            if (! origNumber.startsWith("+")) {
                number = "+" + origNumber;
            } else {
                number = origNumber;
            }

            if (number.length() != 12) {
                return false;
            }

            try {
                // The first matching prefix wins: for "+34612345678", "+34" matches, the field
                // becomes "612345678" and the spinner moves to +34. Any exception while doing this
                // returns false.
                for (CCItemData item: ccItems) {
                    String cc = item.getText();
                    if (number.startsWith(cc)) {
                        String numberWithoutCC = number.substring(cc.length());
                        phoneEditText.setText(numberWithoutCC);
                        int ccPos = ccAdapter.getPosition(item);
                        ccSpinner.setSelection(ccPos);
                        return true;
                    }
                }

                return false;
            } catch (Exception e) {
                return false;
            }

        } else {

            // A short number must have the exact length for the selected code, for example 9
            // digits for +34 or 8 for +353; a code with no case below returns false.
            switch(((CCItemData)ccSpinner.getSelectedItem()).getText()) {
                case "+34":
                    return (phoneEditText.getText().length() == 9);
                case "+1":
                    return (phoneEditText.getText().length() == 10);
                case "+44":
                    return (phoneEditText.getText().length() == 10);
                case "+46":
                    return (phoneEditText.getText().length() == 9);
                case "+51":
                    return (phoneEditText.getText().length() == 9);
                case "+52":
                    return (phoneEditText.getText().length() == 9);
                case "+353":
                    return (phoneEditText.getText().length() == 8);
                case "+507":
                    return (phoneEditText.getText().length() == 8);
            }

            return false;
        }
    }


    /**
     * Opens the system phone-contact picker; the result arrives in onActivityResult under
     * contactPickRequest.
     */
    public void pickContact() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(contactPickerIntent, contactPickRequest);
    }


    /**
     * Looks up the views and wires their listeners. setupButtons must run before
     * updateFavoriteIcon and updateLayoutForType, because it assigns favoriteImage and
     * operationsSwitch, which those two methods use.
     */
    private void bindViews() {

        walletActionsContainer = (LinearLayout) findViewById(R.id.wallet_actions_container);

        saldoLayout = (LinearLayout) findViewById(R.id.layout_saldo);
        operationsButtonLayout = (LinearLayout) findViewById(R.id.layout_boton_operaciones);
        actionLayout = (LinearLayout) findViewById(R.id.layout_action);
        saldoText = (TextView) findViewById(R.id.txt_saldo);

        cardImage = (ImageView) findViewById(R.id.imagen_tarjeta);
        cardLayout = (RelativeLayout) findViewById(R.id.relative_tarjeta);

        fundsEditText = (EditText) findViewById(R.id.funds_to_transfer);

        // Keeps the amount formatted with two decimals while typing
        fundsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int countD, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The pattern needs a leading "$", which the rebuilt text never has, so every
                // change is reformatted; rebuilding the same digits gives the same text back.
                if (!s.toString().matches("^\\$(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})?$")) {

                    // Keeps digits only, trims leading zeros while more than three digits remain,
                    // pads to at least three, then puts a point before the last two. Typing "5"
                    // after " 12.34" gives "123.45", "7" alone gives "0.07", and deleting from "
                    // 12.34" gives "1.23".
                    String userInput = ""+s.toString().replaceAll("[^\\d]", "");
                    StringBuilder cashInput = new StringBuilder(userInput);

                    while (cashInput.length() > 3 && cashInput.charAt(0) == '0') {
                        cashInput.deleteCharAt(0);
                    }
                    while (cashInput.length() < 3) {
                        cashInput.insert(0, '0');
                    }
                    cashInput.insert(cashInput.length() - 2, '.');

                    // The watcher is removed while the text is set, so its own edits do not call
                    // it again, and it is added back at the end.
                    fundsEditText.removeTextChangedListener(this);
                    fundsEditText.setText(cashInput.toString());

                    // The final text carries a leading space, so the cursor goes after the last
                    // character at length plus one.
                    fundsEditText.setTextKeepState(" " + cashInput.toString());
                    Selection.setSelection(fundsEditText.getText(), cashInput.toString().length() + 1);

                    fundsEditText.addTextChangedListener(this);
                }
            }
        });

        contentScroll = (ScrollView) findViewById(R.id.content);
        operationsList = (ListView) findViewById(R.id.listView);
        actionsList = (ListView) findViewById(R.id.ac_list);

        setupButtons();
        updateFavoriteIcon();
        updateLayoutForType();
    }


    /**
     * Type 0 shows only the operations switch and loads operations. Type 1 shows the balance and
     * the wallet actions. Type 2 hides all of these and the favourite icon. Other types leave the
     * layout as inflated.
     */
    private void updateLayoutForType() {
        switch (card.getType()) {
            case 0:
                showOperationsOnly();
                break;
            case 1:
                showBalanceLayout();
                break;
            case 2:
                hideAllLayouts();
                break;
        }
    }


    private void showOperationsOnly() {

        walletActionsContainer.setVisibility(View.GONE);
        saldoLayout.setVisibility(View.GONE);
        operationsButtonLayout.setVisibility(View.VISIBLE);

        // Checking the switch also fires the change listener set in setupButtons, which calls
        // showOperations as well.
        operationsSwitch.setChecked(true);
        if (operationsSwitch.isChecked()) {
            showOperations();
        } else {
            //hide transactions list view
            operationsList.setVisibility(View.GONE);
        }
    }


    /**
     * Formats balanceText as money with a euro sign, so "150075" shows as "1,500.75€" in an
     * English locale. It then shows the wallet container and the balance row in place of the
     * operations switch.
     */
    private void showBalanceLayout() {

        Float amount = parseAmount(balanceText);
        try {
            saldoText.setText(formatAmount(amount) + "\u20AC");
        } catch(NumberFormatException uncaught){
            String message = context.getString(R.string.loading_funds_error);
            Snackbar.make(contentScroll, message, Snackbar.LENGTH_LONG).show();
            saldoText.setText("---.-- \u20AC");
            appManager.setLoading(true);
        }

        walletActionsContainer.setVisibility(View.VISIBLE);
        saldoLayout.setVisibility(View.VISIBLE);
        operationsButtonLayout.setVisibility(View.GONE);
    }


    private void hideAllLayouts() {
        walletActionsContainer.setVisibility(View.GONE);
        saldoLayout.setVisibility(View.GONE);
        operationsButtonLayout.setVisibility(View.GONE);
        favoriteImage.setVisibility(View.GONE);
    }


    /**
     * Binds the favourite and delete icons and the operations switch, and requests the action list
     * for types above 0.
     */
    private void setupButtons() {

        favoriteImage = (ImageView) findViewById(R.id.iv_favorita);
        favoriteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the card is already the default, only a toast appears. Otherwise a dialog
                // opens with codeSetDefault, and accepting it calls setDefaultCard.
                if (cardId.contentEquals(defaultCardId)) {
                    Toast.makeText(DetalleTarjetaActivityFINAL.this, getString(R.string.already_default_card), Toast.LENGTH_LONG).show();
                } else {
                    MessageDialog.showMessageDialog(context, DetalleTarjetaActivityFINAL.this, codeSetDefault, getString(R.string.info), getString(R.string.set_tarjeta_defecto), false);
                }
            }
        });

        deleteImage = (ImageView) findViewById(R.id.iv_delete);
        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before asking, so the confirmation dialog only appears
                // while a connection is available.
                if (AppUtils.isNetworkAvailable(DetalleTarjetaActivityFINAL.this)) {
                    confirmDelete();
                } else {
                    AppUtils.showNoInternetToOperateToast(DetalleTarjetaActivityFINAL.this);
                }
            }
        });
        if (card.isAllowDelete()) {
            deleteImage.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space in the layout, unlike GONE.
            deleteImage.setVisibility(View.INVISIBLE);
        }

        operationsSwitch = (Switch) findViewById(R.id.switch_operaciones);
        actionListLabel = (TextView) findViewById(R.id.actionList);

        // Set to unchecked before the listener is attached, so this call does not start a load.
        operationsSwitch.setChecked(false);

        operationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    //show transactions list view
                    showOperations();
                } else {
                    //hide transactions list view
                    operationsList.setVisibility(View.GONE);
                }
            }
        });

        // For card types above 0, the action list is requested as soon as the buttons are set up.
        if( (card.getType() > 0)) {
            showActions();
        }
    }


    /**
     * Creates a new adapter each time a non-empty list arrives. An empty or null list hides the
     * view and leaves the adapter as it was.
     */
    private void showOperationsList(ArrayList<OperationModel> operationsList2){
        if (operationsList2 != null) {
            if (operationsList2.size() > 0) {
                operationsList.setVisibility(View.VISIBLE);

                operationsAdapter = new OperationAdapter2(this,operationsList2);
                operationsList.setAdapter(operationsAdapter);
            }
            else {
                operationsList.setVisibility(View.GONE);
                String message = context.getString(R.string.no_operaciones);
                Snackbar.make(contentScroll, message, Snackbar.LENGTH_LONG).show();
            }
        } else {
            operationsList.setVisibility(View.GONE);
            String message = context.getString(R.string.no_operaciones);
            Snackbar.make(contentScroll, message, Snackbar.LENGTH_LONG).show();
        }

    }

    /**
     * Same handling as the operations list: a non-empty list gets a new adapter and becomes
     * visible, while an empty or null one hides both the layout and the list.
     */
    private void showActionsList(ArrayList<Action> actions) {
        if (actions != null) {
            if (actions.size() > 0) {
                actionLayout.setVisibility(View.VISIBLE);
                actionsList.setVisibility(View.VISIBLE);

                actionsAdapter = new ActionListAdapter(this, actions);
                actionsList.setAdapter(actionsAdapter);

            } else {
                actionLayout.setVisibility(View.GONE);
                actionsList.setVisibility(View.GONE);
                String message = context.getString(R.string.no_acciones);
                Snackbar.make(contentScroll, message, Snackbar.LENGTH_LONG).show();
            }
        } else {
            actionLayout.setVisibility(View.GONE);
            actionsList.setVisibility(View.GONE);
            String message = context.getString(R.string.no_acciones);
            Snackbar.make(contentScroll, message, Snackbar.LENGTH_LONG).show();
        }
    }


    /**
     * Shows the "on" icon when this card is the stored default. Errors while loading the drawable
     * are ignored, which leaves the current image.
     */
    private void updateFavoriteIcon() {
        if (cardId.contentEquals(defaultCardId)) {
            try {
                favoriteImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favorita_on));
            } catch (Throwable t) {}
        } else {
            try {
                favoriteImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favorita_off));
            } catch (Throwable t) {}
        }
    }


    //Update the local manager list of cards
    private void updateBalance(String newSaldoString) {
        // Updates the matching card in the application manager's cached list, so the cache holds
        // the new balance, then redraws this screen's balance.
        ArrayList<GenericCardModel> localCardList = appManager.getGenericCards();
        for (GenericCardModel localCard: localCardList) {
            if (localCard.getIdTarjeta().equals(cardId)) {
                localCard.setSaldoMon(newSaldoString);
            }
        }
        balanceText = newSaldoString;
        showBalanceLayout();
    }


    private void showInvalidPhoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.invalid_phone));
        builder.setMessage(getString(R.string.invalid_phone_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.accept),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Only a broad Patterns.PHONE match; the length and country-code rules are in isPhoneValid.
     */
    public boolean isValidPhone(CharSequence phone) {
        return Patterns.PHONE.matcher(phone).matches();
    }


    /**
     * Two-button dialog with codeConfirmDelete; accepting calls deleteCard through
     * respButtonAccept, and cancelling does nothing.
     */
    private void confirmDelete() {
        MessageDialog.showCustomMessageDialog(context, this, codeConfirmDelete, getString(R.string.delete_card), getString(R.string.desea_eliminar_tarjeta), true, getString(R.string.eliminar), getString(R.string.action_cancel));
    }


    /**
     * Accepts a null or already hidden dialog and logs any error, since every callback calls it
     * whether or not a dialog was opened.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Throwable e) {
            Log.e("Error", e.getMessage());
        }
    }

    /**
     * Field text such as " 0.00" becomes "000" and parses to 0, so a transfer needs at least one
     * cent.
     */
    private boolean hasFundsToTransfer() {
        String normalizedA = normalizeAmount(fundsEditText.getText().toString());

        Float intAmountA = parseAmount(normalizedA);

        return (intAmountA > 0);
    }


    private boolean isValidEmail(CharSequence target) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


    // Amounts come in cents; the last two digits are the decimals
    private Float parseAmount(String amount) {
        // Left-padded to three characters so that a point can go before the last two: "5" becomes
        // "0.05" and "" becomes "0.00". Text that cannot be parsed gives 0 instead of an error.
        String value = amount.trim();

        while (value.length() < 3) {
            value = "0" + value;
        }

        String valueWithAmountSeparator = value.substring(0, value.length() - 2) + "." + value.substring(value.length() - 2);

        Float parsedAmount = 0f;
        try {
            parsedAmount = Float.parseFloat(valueWithAmountSeparator);
        } catch(NumberFormatException uncaught) {
        }

        return parsedAmount;
    }


    private String formatAmount(Float amount) {
        // Always two decimals and at least one integer digit, grouped in threes, with separators
        // from the default locale: 0.5 becomes "0.50".
        DecimalFormat df = new DecimalFormat("#,###,##0.00");
        return df.format(amount);
    }


    /**
     * Drops every "." and trims, turning the displayed amount into the cents string: " 12.50"
     * becomes "1250".
     */
    private String normalizeAmount(String amount) {
        String place = amount.replaceAll("\\.", "");
        return place.trim();
    }


    /**
     * Removes every non-digit character, a leading "+" included.
     */
    public static String digitsOnly(String str) {
        return str.replaceAll("\\D", "");
    }

    /**
     * Otto subscriber for connectivity changes. Going offline shows a message and records the
     * state. Coming back after being offline reloads operations when the switch is on, which only
     * reaches the server if they were not yet loaded.
     */
    @Subscribe
    public void onEvent(com.github.pwittchen.networkevents.library.event.ConnectivityChanged event) {
        if (event.getConnectivityStatus().toString().equalsIgnoreCase("offline")) {
            String message = context.getString(R.string.no_operaciones_internet);
            Snackbar.make(contentScroll, message, Snackbar.LENGTH_LONG).show();
            isOnline = false;
        } else {
            if (!isOnline) {
                if (operationsSwitch.isChecked()) {
                    showOperations();
                }
                isOnline = true;
            }
        }
    }

    /**
     * Shows messages as snackbars over the content instead of toasts and logs them under the base
     * class's log tag; a null message is ignored.
     */
    @Override
    protected void showToast(String line) {
        if (line != null){
            Log.d(logTag, line);
            Snackbar.make(contentScroll, line, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Routes each dialog's accept to its action. Set-default and confirm-delete start requests,
     * the failure codes show toasts, and both done codes set the loading flag and close the
     * screen. The delete and default callbacks also call this directly with their done codes,
     * without a dialog.
     */
    @Override
    public void respButtonAccept(int requestCode) {
        switch (requestCode) {
            case codeDeleteCardOne:
                break;
            case codeSetDefault:
                setDefaultCard();
                break;
            case codeConfirmDelete:
                deleteCard();
                break;
            case codeDeleteFail:
                Toast.makeText(context, getString(R.string.error_eliminar_tarjeta), Toast.LENGTH_SHORT).show();
                break;
            case codeLoadOperationsFail:
                Toast.makeText(context, getString(R.string.error_cargar_operaciones), Toast.LENGTH_SHORT).show();
                break;
            case codeDefaultFail:
                Toast.makeText(context, getString(R.string.error_default_tarjeta), Toast.LENGTH_SHORT).show();
                break;
            case codeDeleteDone:
            case codeDefaultDone:
                appManager.setLoading(true);
                finish();
                break;
            default:
                break;
        }
    }


    //Show the card actions, loading them from the server the first time
    public void showActions() {
        // Same caching as showOperations. An empty list, or one that could not be decrypted,
        // leaves actionsAdapter null, and the NullPointerException catch shows the no-actions
        // message.
        if (!actionsLoaded) {

            if (AppUtils.isNetworkAvailable(context)) {
                requestActions();
            }
            else {
                String message = context.getString(R.string.no_acciones_internet);
                Snackbar.make(contentScroll, message, Snackbar.LENGTH_LONG).show();
            }
        } else {
            try {
                if (actionsAdapter.getCount() > 0) {
                    actionLayout.setVisibility(View.VISIBLE);
                    actionsList.setVisibility(View.VISIBLE);
                } else {
                    String message = context.getString(R.string.no_acciones);
                    Snackbar.make(contentScroll, message, Snackbar.LENGTH_LONG).show();
                }
            } catch (NullPointerException e) {
                String message = context.getString(R.string.no_acciones);
                Snackbar.make(contentScroll, message, Snackbar.LENGTH_LONG).show();
            }
        }
    }


    private void requestActions() {
        JSONObject ua = new JSONObject();
        try {
            ua.put("u", userEmail);
            ua.put("d", DateUtils.formatNow());
            ua.put("idt", cardId);
        } catch (Throwable t) {}
        AppUtils.addDeviceInfo(ua, context);
        // Action requests use the "tarjetas.actions" operation name and go to the card controller
        // endpoint.
        JSONObject re = AppUtils.buildSignedRequest("tarjetas.actions", ua, terminalId, context);
        sendActionsRequest(re);
    }


    private void sendActionsRequest(JSONObject requestObj) {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        try {
            TypedByteArray request = new TypedByteArray("application/json", requestObj.toString().getBytes("UTF-8"));
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_TARJETAS_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();
            ApiEndpointInterface apiService = restAdapter.create(ApiEndpointInterface.class);
            apiService.createGetActionsRequest(request, new Callback<ActionListResponse>() {

                @Override
                public void success(ActionListResponse resp, Response response) {
                    dismissProgress();
                    if (resp.getR().equals("OK")) {

                        if(resp.getAcciones() != null){

                            // Marked as loaded as soon as encrypted data arrives, even if
                            // parseActions later returns null; showActionsList handles a null
                            // result.
                            actionsLoaded = true;

                            String ac = resp.getAcciones();
                            ArrayList<Action> actions = parseActions(ac);

                            showActionsList(actions);
                        }

                    }
                    else {
                        AcceptDialog.showAcceptDialog(context, DetalleTarjetaActivityFINAL.this, codeLoadOperationsFail, getString(R.string.error), resp.getEd(), false);
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                    dismissProgress();

                    if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(), "Error: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    Toast.makeText(getApplicationContext(), "Error: \n" + error.getMessage(), Toast.LENGTH_LONG).show();

                }
            });

        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            dismissProgress();
        }
    }

    // Decrypts the action list with the stored key and parses its JSON
    private ArrayList<Action> parseActions(String actionsEncrypted) {

        try {
            // The stored key string is decoded, then used to decrypt the payload; a decryption
            // failure surfaces as an exception handled below.
            String actionsData = CryptoUtils.decrypt(CryptoUtils.decodeKey(secretKey), actionsEncrypted);
            AppUtils.logMessage("###", actionsData);

            if (actionsData != null) {

                JSONArray actionsJson = new JSONArray (actionsData);
                if(actionsJson != null) {
                    ArrayList<Action> actionArray = new ArrayList<>();

                    int id;
                    String actionTitle;
                    String textEs;
                    String textEn;
                    String url_image;
                    String action_image;

                    for (int i = 0; i < actionsJson.length(); i++) {
                        JSONObject actionJson = actionsJson.getJSONObject(i);
                        // Each missing field falls back to 0 or an empty string, so partial
                        // entries still become actions.
                        if (actionJson.has("ida")) {
                            id = actionJson.getInt("ida");
                        } else {
                            id = 0;
                        }

                        if (actionJson.has("texto")) {
                            actionTitle = actionJson.getString("texto");
                        }else{
                            actionTitle = "";
                        }

                        if (actionJson.has("texto_es")) {
                            textEs = actionJson.getString("texto_es");
                        }else{
                            textEs = "";
                        }

                        if (actionJson.has("texto_en")) {
                            textEn = actionJson.getString("texto_en");
                        }else{
                            textEn = "";
                        }

                        if (actionJson.has("url")) {
                            url_image = actionJson.getString("url");
                        }else{
                            url_image = "";
                        }


                        if (actionJson.has("img")) {
                            action_image = actionJson.getString("img");
                        }else{
                            action_image = "";
                        }

                        Action newAction = new Action(id, actionTitle, url_image, action_image, textEs, textEn);
                        actionArray.add(newAction);

                    }
                    return actionArray;
                }
            }

        } catch (AppException e) {
            Log.e("Exception", " " + e.getMessage());

        } catch (JSONException e) {
            Log.e("Exception", " " + e.getMessage());

        } catch (Throwable e) {
            Log.e("Exception", " " + e.getMessage());

        }
        // Any error, or a null decrypted text, ends here with null, which showActionsList reports
        // as no actions.
        return null;
    }


    /**
     * No request code has a cancel action: every branch just breaks, so a cancelled dialog changes
     * nothing.
     */
    @Override
    public void respButtonCancel(int requestCode) {
        switch (requestCode) {
            case codeDeleteCardOne:
                break;
            case codeSetDefault:
                break;
            case codeConfirmDelete:
                break;
            case codeDeleteFail:
                break;
            default:
                break;
        }
    }


    /**
     * Dismissing a dialog without a button also changes nothing, for every request code.
     */
    @Override
    public void respOnCancelListener(int requestCode) {
        switch (requestCode) {
            case codeDeleteCardOne:
                break;
            case codeSetDefault:
                break;
            case codeConfirmDelete:
                break;
            case codeDeleteFail:
                break;
            default:
                break;
        }
    }


}
