/*
 * Shows the signed-in user's profile on a screen that cannot be captured, and lets the user edit
 * and save it. onCreate reads the email, the terminal id and a stored key from the "preferences"
 * store and binds the form. It then fills the country from the device locale, and setupViews locks
 * the form and, when a network is available, loads the profile. Each request is a JSON object with
 * "u" and "t" fields plus device info, wrapped by AppUtils.buildSignedRequest and posted through a
 * Retrofit adapter. The profile body is decrypted on load and encrypted on save with the stored
 * key. The shared progressDialog field is shown before a request and closed through
 * dismissProgress from the callbacks and early exits.
 */
package com.pellavo.paythunderexpress;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.dialog.AcceptDialog;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.DialogButtonListener;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.UserProfile;
import com.pellavo.paythunderexpress.model.responses.GetProfileResponse;
import com.pellavo.paythunderexpress.model.responses.SaveProfileResponse;
import com.pellavo.paythunderexpress.model.responses.ViewEnrolledFriendsResponse;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Implements DialogButtonListener so AcceptDialog can report back after a failed save; all three
 * callbacks do nothing, so closing that dialog only dismisses it.
 */
public class MiPerfilNEWActivity extends AppCompatActivity implements DialogButtonListener {

    /**
     * Form widgets bound in onCreate; setFormEditable switches touch focus on most of them, and
     * readFormIntoProfile copies their text into userProfile before a save.
     */
    private EditText nameField, surnameField, birthDateField, nifField, addressField, cityField, provinceField, postalCodeField, countryField,
            phoneField,focusField;
    private LinearLayout formLayout;
    /**
     * Both are read once from preferences in onCreate and sent as "u" and "t" in every request;
     * terminalId is also passed to buildSignedRequest.
     */
    private String email, terminalId;
    /**
     * Set only by populateForm from the decrypted "mail" key and copied unchanged into the saved
     * profile, so it stays null until a profile with that key has loaded.
     */
    private String userMail;
    private SharedPreferences prefs = null;
    private Context context;
    private Spinner sexSpinner = null;
    private Spinner phoneCountrySpinner = null;
    private UserProfile userProfile;
    private ImageView sexImage;
    /**
     * Read once in onCreate; decrypts the "profile" token returned by profile.get and encrypts the
     * profile JSON sent by profile.update.
     */
    private String secretKey;
    private final int defaultOne = 1;
    /**
     * Added to the sex spinner position to form the "sexo" code, so position 0 saves "1" and
     * position 1 saves "2".
     */
    private final int defaultTwo = 1;
    /**
     * True only after the Edit action and until a save is sent or the activity resumes; decides
     * whether back asks for confirmation.
     */
    private Boolean editMode = false;
    /**
     * One reference shared by all three requests; each ProgressDialog.show overwrites it, and
     * dismissProgress closes whichever dialog it holds.
     */
    private ProgressDialog progressDialog = null;
    private ScrollView contentScroll = null;
    /**
     * Kept as a field so populateForm can look up the position of a stored phone country code in
     * the same list the spinner shows.
     */
    private ArrayAdapter<CharSequence> phoneCountryAdapter;
    private  ApplicationManager appManager = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and recent-apps thumbnails while
        // personal data is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_mi_perfil_new);
        context = this;
        // The key, terminal id and email all come from this private store.
        prefs = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        secretKey = prefs.getString("sk", "");
        terminalId = prefs.getString("terminal_id", "");
        email = prefs.getString("email", "");

        nameField = (EditText) findViewById(R.id.txt_nombre);
        surnameField = (EditText) findViewById(R.id.txt_apellido1);
        nifField = (EditText) findViewById(R.id.txt_nif);
        addressField = (EditText) findViewById(R.id.txt_direccion);
        cityField = (EditText) findViewById(R.id.txt_localidad);
        provinceField = (EditText) findViewById(R.id.txt_provincia);
        postalCodeField = (EditText) findViewById(R.id.txt_codigo_postal);
        sexSpinner = (Spinner) findViewById(R.id.spinner_user_sex);
        sexImage = (ImageView) findViewById(R.id.img_sex);
        birthDateField = (EditText) findViewById(R.id.txt_fechanacimiento);
        phoneField = (EditText) findViewById(R.id.txt_telefono);
        phoneCountrySpinner = (Spinner) findViewById(R.id.spinner_telefonoCountryCode);
        countryField = (EditText) findViewById(R.id.txt_pais);
        formLayout = (LinearLayout) findViewById(R.id.formulario);
        focusField = (EditText) findViewById(R.id.txt_for_focus);
        userProfile = new UserProfile();
        contentScroll = (ScrollView) findViewById(R.id.content);
        appManager = (ApplicationManager) getApplicationContext();
        // Runs before setupViews, whose call chain can load the profile, so the locale country is
        // already set and only a non-blank "pais" from the server replaces it.
        setDefaultCountry();
        // Must come after every view and appManager are bound, because it locks the form and may
        // start the profile request right away.
        setupViews();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Analytics event
        Tracker mTracker = ((ApplicationManager) getApplicationContext()).
                getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        // Reports a screen view under the activity title.
        mTracker.setScreenName(getTitle().toString());
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Clears editMode each time the activity comes to the front, including the first start after
     * onCreate.
     */
    public void onResume() {
        super.onResume();
        editMode = false;
    }

    public void onBackPressed() {
        // In edit mode back asks before leaving, so unsaved changes are not dropped silently;
        // otherwise it performs the normal back and finishes.
        if (editMode) {
            confirmExit();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mi_perfil_new, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dispatches the three menu actions: open the enrolled-friends page, unlock the form, or
        // save.
        switch (item.getItemId()) {
            case R.id.action_my_friends:
                showEnrolledFriends();
                break;
            case R.id.action_edit:
                // editMode is set before the fields unlock, so back asks for confirmation from the
                // moment editing starts.
                editMode = true;
                setFormEditable(true);
                break;
            case R.id.action_save:
                trySaveProfile();
                break;
        }

        // Returns the superclass result rather than true, even for the handled items.
        return super.onOptionsItemSelected(item);
    }

    private void loadProfile() {
        // The progress dialog is shown first and closed from every outcome of requestProfile.
        progressDialog = ProgressDialog.show(context, null, this.getString(R.string.loading_profile));
        JSONObject data = new JSONObject();
        // A failing put is swallowed, so the request still goes out with whatever keys were added
        // before it; "d" is the current time from DateUtils.formatNow.
        try {
            data.put("u", email);
            data.put("t", terminalId);
            data.put("d", DateUtils.formatNow());
        } catch (Throwable t) {}
        AppUtils.addDeviceInfo(data, context);
        // The JSON is wrapped as a signed "profile.get" request before sending.
        requestProfile(AppUtils.buildSignedRequest("profile.get", data, terminalId, context));
    }

    /**
     * Builds a fresh OkHttp client with 20-second read and connect timeouts on each call and posts
     * the JSON as UTF-8 bytes to the client controller endpoint.
     */
    private void requestProfile(JSONObject data){
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setReadTimeout(20, TimeUnit.SECONDS);
        httpClient.setConnectTimeout(20, TimeUnit.SECONDS);

        try {
            TypedByteArray in = new TypedByteArray("application/json", data.toString().getBytes("UTF-8"));

            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(httpClient))
                    .build();

            ApiEndpointInterface service = adapter.create(ApiEndpointInterface.class);

            service.createGetProfileRequest(in,
                    new Callback<GetProfileResponse>() {
                        @Override
                        public void success(GetProfileResponse viewProfile, Response response) {
                            GetProfileResponse viewProfileResponseBean = (GetProfileResponse) viewProfile;
                            if (viewProfileResponseBean != null) {
                                // An error code of 0 means success: the profile token is decrypted
                                // with secretKey and the form is filled only when decryption
                                // returns non-null.
                                if (viewProfileResponseBean.getEc() == 0) {
                                    String token = viewProfileResponseBean.getProfile();
                                    String encodedProfile = CryptoUtils.decrypt(secretKey, token);
                                    dismissProgress();

                                    if (encodedProfile != null) {
                                        populateForm(encodedProfile);
                                    }
                                } else if (viewProfileResponseBean.getEc() != 1) {
                                    dismissProgress();
                                    Toast.makeText(getApplicationContext(), viewProfileResponseBean.getEd(), Toast.LENGTH_LONG).show();
                                } else {
                                    dismissProgress();
                                }
                            } else {
                                // With a null body the getEd call throws, and the catch logs it,
                                // so in this case only the progress dialog is closed.
                                dismissProgress();
                                try {
                                    Toast.makeText(getApplicationContext(), viewProfileResponseBean.getEd(), Toast.LENGTH_LONG).show();
                                } catch (NullPointerException nu) {
                                    Log.e("EXCEPTION: ", ""+nu.toString());
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            dismissProgress();
                            // A network failure shows the connection toast and then the generic
                            // one, because the second toast is not in an else branch.
                            if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                                //There was a network issue communicating with the server.
                                Toast.makeText(getApplicationContext(), "Hubo un error con la conexi\u00f3n: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            Toast.makeText(getApplicationContext(), "Hubo un error: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
                        }

                    });
        } catch (UnsupportedEncodingException e) {
            // getBytes with a named charset declares this exception; on it the dialog is closed
            // and nothing is sent.
            Log.e("Exception", " " + e.getMessage());
            dismissProgress();
        }
    }

    /**
     * Sends the values readFormIntoProfile put in userProfile; unlike the load request it carries
     * no "d" timestamp.
     */
    private void saveProfile() {
        progressDialog = ProgressDialog.show(context, null, this.getString(R.string.saving_profile));
        JSONObject data = new JSONObject();
        try {
            data.put("u", email);
            data.put("t", terminalId);

            // The profile keys match those populateForm reads, so a saved profile loads back into
            // the same fields.
            JSONObject profile = new JSONObject();
            profile.put("nombre", userProfile.getNombre());
            profile.put("apellidos", userProfile.getApellidos());
            profile.put("nif", userProfile.getNif());
            profile.put("direccion", userProfile.getDireccion());
            profile.put("ciudad", userProfile.getLocalidad());
            profile.put("provincia", userProfile.getProvincia());
            profile.put("cp", userProfile.getCodigo_postal());
            profile.put("pais", userProfile.getPais());
            profile.put("sexo", userProfile.getSexo());
            profile.put("fecha_nacimiento", userProfile.getFecha_nacimiento());
            profile.put("mail", userProfile.getEmail());
            profile.put("telefono", userProfile.getTelefono());
            profile.put("telefonoCountryCode", userProfile.getTelefono_cc());

            // The profile JSON is encrypted with secretKey into the "profile" field; if encryption
            // or a put throws, the catch swallows it and the request is sent without the keys not
            // yet added.
            String encryptedProfile = CryptoUtils.encrypt(secretKey, profile.toString());
            data.put("profile", encryptedProfile);
        } catch (Throwable t) {}

        AppUtils.addDeviceInfo(data, context);
        // Wrapped as a signed "profile.update" request.
        sendSaveRequest(AppUtils.buildSignedRequest("profile.update", data, terminalId, context));
    }

    /**
     * Uses the same transport setup as requestProfile, with the same 20-second timeouts and
     * endpoint.
     */
    private void sendSaveRequest(JSONObject data) {
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setReadTimeout(20, TimeUnit.SECONDS);
        httpClient.setConnectTimeout(20, TimeUnit.SECONDS);

        try {
            TypedByteArray in = new TypedByteArray("application/json", data.toString().getBytes("UTF-8"));

            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(httpClient))
                    .build();

            ApiEndpointInterface service = adapter.create(ApiEndpointInterface.class);

            service.createSaveProfileRequest(in,
                    new Callback<SaveProfileResponse>() {
                        @Override
                        public void success(SaveProfileResponse saveProfileResponse, Response response) {
                            SaveProfileResponse saveProfileResponseBean = (SaveProfileResponse) saveProfileResponse;
                            if (saveProfileResponseBean != null) {
                                // Error code 0 confirms the update with a snackbar; any other code
                                // shows the server description in an AcceptDialog with id 1.
                                if (saveProfileResponseBean.getEc() == 0) {
                                    dismissProgress();
                                    Snackbar.make(contentScroll, context.getString(R.string.update_profile_OK),Snackbar.LENGTH_LONG).show();

                                } else {
                                    dismissProgress();
                                    AcceptDialog.showAcceptDialog(context, MiPerfilNEWActivity.this,
                                            1, getString(R.string.error), saveProfileResponseBean.getEd(), false);
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            dismissProgress();
                            // As in requestProfile, a network failure produces two toasts in a
                            // row.
                            if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                                //There was a network issue communicating with the server.
                                Toast.makeText(getApplicationContext(), "Hubo un error con la conexi\u00f3n: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            Toast.makeText(getApplicationContext(), "Hubo un error: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
                        }

                    });
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            dismissProgress();
        }
    }

    //region Enrolled Friends

    private void loadEnrolledFriends() {
        if (AppUtils.isNetworkAvailable(context)) {
            // The friends page is requested only for a logged-in session, as reported by the
            // session manager.
            if (appManager.getSessionManager().isLoggedIn()) {
                String day = "";
                JSONObject data = new JSONObject();
                try {
                    day = DateUtils.formatNow();
                    data.put("u", email);
                    data.put("d", day);
                    data.put("t", terminalId);
                } catch (Throwable t) {
                    dismissProgress();
                    Snackbar.make(contentScroll, context.getString(R.string.unexpected_error),Snackbar.LENGTH_LONG).show();
                    return;
                }
                AppUtils.addDeviceInfo(data, context);
                // Wrapped as a signed "viewEnrolledFriends" request.
                sendEnrolledFriendsRequest(AppUtils.buildSignedRequest("viewEnrolledFriends", data, terminalId, context));
            } else {
                dismissProgress();
                Snackbar.make(contentScroll, context.getString(R.string.login_required),Snackbar.LENGTH_LONG).show();
            }
        } else {
            dismissProgress();
            AppUtils.showNoInternetToast(context);
        }
    }

    void sendEnrolledFriendsRequest(JSONObject data) {
        // Closes the progress dialog before the request is sent, so no dialog is visible during
        // the call; the later dismissProgress calls then find nothing showing.
        dismissProgress();
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setReadTimeout(20, TimeUnit.SECONDS);
        httpClient.setConnectTimeout(20, TimeUnit.SECONDS);
        try {
            TypedByteArray in = new TypedByteArray("application/json", data.toString().getBytes("UTF-8"));

            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(httpClient))
                    .build();

            ApiEndpointInterface service = adapter.create(ApiEndpointInterface.class);

            service.createViewEnrolledFriendsRequest(in,
                    new Callback<ViewEnrolledFriendsResponse>() {
                        @Override
                        public void success(ViewEnrolledFriendsResponse enrolledFriendsResponse, Response response) {
                            dismissProgress();
                            try {
                                // A success code with a URL opens ChatWeb on that URL under the
                                // invitations title, after checking the network again; a success
                                // without a URL counts as an unexpected error.
                                if (enrolledFriendsResponse.getEc() == 0) {
                                    if (enrolledFriendsResponse.getUrl() != null) {
                                        if (AppUtils.isNetworkAvailable(context)) {
                                            Intent intent = new Intent(context, ChatWeb.class);
                                            Bundle extras = new Bundle();
                                            extras.putString("url", enrolledFriendsResponse.getUrl());
                                            extras.putString("titulo", getString(R.string.my_invitations));
                                            intent.putExtras(extras);
                                            context.startActivity(intent);
                                        }else {
                                            AppUtils.showNoInternetToast(context);
                                        }
                                    } else {
                                        Snackbar.make(contentScroll, context.getString(R.string.unexpected_error),Snackbar.LENGTH_LONG).show();
                                    }
                                } else {
                                    // On a non-zero code the server description is shown, falling
                                    // back to a generic unknown-error text when it is null.
                                    if (enrolledFriendsResponse.getEd() == null) {
                                        Snackbar.make(contentScroll, context.getString(R.string.error_unknown),Snackbar.LENGTH_LONG).show();
                                    } else {
                                        Snackbar.make(contentScroll, enrolledFriendsResponse.getEd(),Snackbar.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException nu) {
                                // A null response body makes getEc throw; this catch turns that
                                // into the unknown-error snackbar.
                                if (enrolledFriendsResponse == null || enrolledFriendsResponse.getEd() == null) {
                                    Snackbar.make(contentScroll, context.getString(R.string.error_unknown),Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            dismissProgress();
                            // Both kinds of failure show the same raw error message.
                            if (error.getKind().equals(RetrofitError.Kind.NETWORK)) {
                                //There was a network issue communicating with the server.
                                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }

                    });
        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
            dismissProgress();
            Snackbar.make(contentScroll, context.getString(R.string.unexpected_error),Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * No action is taken when the save-error dialog is accepted.
     */
    @Override
    public void respButtonAccept(int dialogID) {

    }

    @Override
    public void respButtonCancel(int dialogID) {

    }

    @Override
    public void respOnCancelListener(int dialogID) {

    }
    //endregion

    private void trySaveProfile() {
        // The form is copied into userProfile first, even when offline.
        readFormIntoProfile();
        if (AppUtils.isNetworkAvailable(context)) {
            // editMode is cleared only when a save is actually sent; offline it stays set, so back
            // still asks before leaving.
            editMode = false;
            saveProfile();
        }
        else {
            AppUtils.showNoInternetToast(context);
        }
    }

    /**
     * Asks before leaving edit mode; the dialog cannot be dismissed by tapping outside it.
     */
    private void confirmExit(){
        AlertDialog.Builder builder = new AlertDialog.Builder(MiPerfilNEWActivity.this);
        builder.setMessage(getString(R.string.sure_to_exit))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishing here discards the edits without saving.
                        finish();
                    }
                });
        builder.setNegativeButton(MiPerfilNEWActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the dialog and leaves the activity in edit mode.
                dialog.cancel();
            }

        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Copies every field into userProfile for saveProfile; the email comes from userMail rather
     * than from a widget.
     */
    private void readFormIntoProfile() {
        userProfile.setNombre(nameField.getText().toString());
        userProfile.setApellidos(surnameField.getText().toString());
        userProfile.setNif(nifField.getText().toString());
        userProfile.setCodigo_postal(postalCodeField.getText().toString());
        userProfile.setDireccion(addressField.getText().toString());
        userProfile.setLocalidad(cityField.getText().toString());
        userProfile.setProvincia(provinceField.getText().toString());
        userProfile.setFecha_nacimiento(birthDateField.getText().toString());

        userProfile.setEmail(userMail);
        userProfile.setTelefono(phoneField.getText().toString());
        // The phone country code is the spinner's selected entry from the phone country list.
        userProfile.setTelefono_cc((String)phoneCountrySpinner.getSelectedItem());
        userProfile.setPais(countryField.getText().toString());
        // Converts the spinner position into the saved code; for example, the second entry at
        // position 1 gives "2", which populateForm maps back to position 1.
        userProfile.setSexo(String.valueOf(sexSpinner.getSelectedItemPosition() + defaultTwo));
    }

    private void setupViews() {

        try {
            // The sex spinner takes its entries from the resource array.
            if (sexSpinner != null) {

                ArrayAdapter<CharSequence> sexAdapter = null;

                sexAdapter = ArrayAdapter.createFromResource(this,
                        R.array.preregistro_user_sex_tratamientos, android.R.layout.simple_spinner_item);
                sexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sexSpinner.setAdapter(sexAdapter);
            }
            sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 1 shows the female icon; position 0 and any other position show the
                    // male icon.
                    switch (position) {
                        case 0:
                            sexImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_male));
                            break;
                        case 1:
                            sexImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_female));
                            break;
                        default:
                            sexImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_male));
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch (NullPointerException ne) {

        }

        // The date picker opens when the field gains focus, which happens only while the form is
        // editable.
        birthDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // DatePicker months start at 0, hence the +1. Day and month are
                            // zero-padded, so 7 March 2005 becomes "07/03/2005".
                            String month = (monthOfYear + 1) + "";
                            String day = dayOfMonth + "";
                            String yearString = year + "";
                            if (month.length() < 2) {
                                month = "0" + month;
                            }
                            if (day.length() < 2) {
                                day = "0" + day;
                            }
                            // A two-digit year gets a "19" prefix; for example, 85 becomes "1985".
                            if (yearString.length() == 2) {
                                yearString = "19" + yearString;
                            }
                            birthDateField.setText(day + "/" + month + "/" + yearString);
                        }
                    };
                    // The picker starts on today's month and day, fifteen years back.
                    DatePickerDialog dialog = new DatePickerDialog(MiPerfilNEWActivity.this, listener,
                            Calendar.getInstance().get(Calendar.YEAR) - 15,
                            Calendar.getInstance().get(Calendar.MONTH),
                            Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                    dialog.show();
                }
            }
        });

        // The phone country adapter is attached before the profile loads, so populateForm can
        // select a stored code.
        phoneCountryAdapter = ArrayAdapter.createFromResource(this,
                R.array.preregistro_telefono_custom, android.R.layout.simple_spinner_item);
        phoneCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        phoneCountrySpinner.setAdapter(phoneCountryAdapter);

        // The form starts read-only; only the Edit action unlocks it.
        setFormEditable(false);

        // Without a network the profile is not requested and the form keeps its locale country and
        // empty fields.
        if (AppUtils.isNetworkAvailable(context)) loadProfile();
        else AppUtils.showNoInternetToast(context);
    }

    /**
     * Switches touch focus on the text fields, the sex image and the spinner, and also switches
     * the spinner's clickability, so a locked spinner cannot open its list.
     */
    private void setFormEditable(boolean isEditable) {
        nameField.setFocusableInTouchMode(isEditable);
        surnameField.setFocusableInTouchMode(isEditable);
        nifField.setFocusableInTouchMode(isEditable);
        addressField.setFocusableInTouchMode(isEditable);
        cityField.setFocusableInTouchMode(isEditable);
        provinceField.setFocusableInTouchMode(isEditable);
        postalCodeField.setFocusableInTouchMode(isEditable);
        countryField.setFocusableInTouchMode(isEditable);
        sexImage.setFocusableInTouchMode(isEditable);
        birthDateField.setFocusableInTouchMode(isEditable);
        sexSpinner.setFocusableInTouchMode(isEditable);
        sexSpinner.setClickable(isEditable);

        // The read-only state also sets a dark text colour on the country field.
        if (!isEditable) {
            countryField.setTextColor(getResources().getColor(R.color.negro_oscuro));
        }

        // Entering edit mode moves focus to the name field so typing can start at once.
        if (isEditable) {
            nameField.requestFocus();
        }
    }

    /**
     * Builds a locale from only the device's country code to get a display name; for example, "ES"
     * shows as "Spain" under an English default locale.
     */
    private void setDefaultCountry() {
        String language = Locale.getDefault().getDisplayLanguage();
        String country = Locale.getDefault().getCountry();
        if (country != null) {
            Locale loc = new Locale("", country);
            if (loc != null) {
                countryField.setText(loc.getDisplayCountry());
            }
        }
    }


    /**
     * Fills the form from the decrypted profile JSON; a JSONException at any key is logged and
     * stops the fields after it from being filled.
     */
    private void populateForm(String profileDecodedInfo) {
        try {
            JSONObject m = new JSONObject(profileDecodedInfo);

            // Missing keys leave name, surname, NIF, address, city and province as they were.
            // Postal code, birth date and phone are cleared instead, and userMail becomes null.
            if (m.has("nombre")) {
                nameField.setText(m.getString("nombre"));
            }
            if (m.has("apellidos")) {
                surnameField.setText(m.getString("apellidos"));
            }
            if (m.has("nif")) {
                nifField.setText(m.getString("nif"));
            }
            if (m.has("direccion")) {
                addressField.setText(m.getString("direccion"));
            }
            if (m.has("ciudad")) {
                cityField.setText(m.getString("ciudad"));
            }
            if (m.has("provincia")) {
                provinceField.setText(m.getString("provincia"));
            }
            if (m.has("cp")) {
                postalCodeField.setText(m.getString("cp"));
            } else {
                postalCodeField.setText(null);
            }
            if (m.has("pais")) {
                String country = m.getString("pais");
                // A blank "pais" keeps the country already in the field, such as the locale
                // default from setDefaultCountry.
                if (country != null && !country.trim().equals("")) {
                    countryField.setText(country.trim());
                }
            }
            if (m.has("sexo")) {
                String gender = m.getString("sexo");
                // Inverse of the mapping in readFormIntoProfile: "1" selects position 0 and any
                // other value selects position 1.
                if (gender.equals("1")) sexSpinner.setSelection(0);
                else sexSpinner.setSelection(1);
            }
            if (m.has("fecha_nacimiento")) {
                birthDateField.setText(m.getString("fecha_nacimiento"));
            } else {
                birthDateField.setText("");
            }
            if (m.has("mail")) {
                userMail = m.getString("mail");
            }
            else userMail = null;
            if (m.has("telefono")) {
                phoneField.setText(m.getString("telefono"));
            }
            else{
                phoneField.setText("");
            }

            if(m.has("telefonoCountryCode")) {
                    // The stored code is looked up by value in the adapter built in setupViews.
                    phoneCountrySpinner.setSelection(phoneCountryAdapter.getPosition(m.getString("telefonoCountryCode")));
            }

        } catch (JSONException je) {
            Log.e("Exception", " " + je.getMessage());
        }

    }

    /**
     * Checking for null and isShowing makes repeated calls harmless, which matters because several
     * paths call it more than once for one request.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    private void showEnrolledFriends(){
        // Shows the progress dialog before loadEnrolledFriends, which closes it on every early
        // exit and in sendEnrolledFriendsRequest.
        progressDialog = ProgressDialog.show(context, null, this.getString(R.string.loading));
        loadEnrolledFriends();
    }
}
