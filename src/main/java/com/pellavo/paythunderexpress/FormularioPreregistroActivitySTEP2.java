/*
 * Second step of a pre-registration form. It receives phone, country code, email and password as
 * intent extras, and collects name, surname, sex, birth date and terms acceptance. It validates
 * them, signs a JSON request, and posts it through Retrofit; a successful reply opens the
 * confirmation screen. Form state survives leaving the screen through the application's
 * RegisterModel. saveFields() writes it before going back, up, or to the terms screen, and
 * restoreFields() reads it back on every onResume(). The birthDate field is built from the three
 * date spinners by saveFields() or register(), and is then read by the validators and by
 * sendRegistration().
 */
package com.pellavo.paythunderexpress;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.dialog.AcceptDialog;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.DialogButtonListener;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.RegisterModel;
import com.pellavo.paythunderexpress.model.responses.RegisterResponse;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Also acts as the DialogButtonListener for the error dialog shown when the server returns an
 * error code.
 */
public class FormularioPreregistroActivitySTEP2 extends AppCompatActivity implements DialogButtonListener {

    /**
     * Read from the "movil.countryCode" extra. Unlike phone, email and password, it gets no
     * empty-string default, so it stays null when the extra is absent.
     */
    private String phoneCountryCode;
    private ApplicationManager appManager;
    private Context context;

    private EditText nameInput;
    private EditText surnameInput;
    private EditText birthDateInput;
    /**
     * Position 0 means male and 1 means female. The position itself is what saveFields() stores as
     * the RegisterModel tratamiento.
     */
    private Spinner sexSpinner = null;
    private ImageView sexImage;
    private CheckBox acceptCheckBox = null;
    private String phone;
    private String email;
    private String password;
    private Button registerButton;

    private ProgressDialog progressDialog = null;

    private Spinner daySpinner = null;
    private Spinner monthSpinner = null;
    private Spinner yearSpinner = null;

    /**
     * Anchor view for every validation Snackbar shown by register().
     */
    private RelativeLayout contentLayout = null;

    /**
     * Built as day/month/year from the spinner items without zero padding, for example "5/3/1990".
     */
    private String birthDate = null;

    private final int defaultValue = 1;

    private SharedPreferences preferences = null;
    /**
     * Read from the "registration_id" preference, falling back to "". It is sent as "regid" in the
     * request.
     */
    private String registrationId = null;


    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SECURE APP SCREENSHOT
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        this.setContentView(R.layout.activity_registro_2);

        setupActionBar();
        setupTransitions();
        // The spinners need their adapters before onResume() runs restoreFields(), which selects
        // positions in them.
        setupSpinners();

        context = FormularioPreregistroActivitySTEP2.this;
        Bundle bundle = getIntent().getExtras();
        // Without extras, phone, email and password stay null rather than "".
        if (bundle != null) {
            phoneCountryCode = bundle.getString("movil.countryCode");
            phone = bundle.getString("movil.telefono");
            if (phone == null) phone = "";
            email = bundle.getString("email");
            if (email == null) email = "";
            password = bundle.getString("password");
            if (password == null) password = "";
        }

        contentLayout = (RelativeLayout) findViewById(R.id.content);

        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        registrationId = preferences.getString("registration_id", "");

        appManager = ((ApplicationManager) getApplicationContext());

        nameInput = (EditText) findViewById(R.id.txt_nombre);
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, final boolean hasFocus) {
                // Runs on both gaining and losing focus and moves the cursor to the start of the
                // text.
                nameInput.setSelection(0);
            }
        });
        surnameInput = (EditText) findViewById(R.id.txt_apellido1);
        surnameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, final boolean hasFocus) {
                surnameInput.setSelection(0);
            }
        });
        sexSpinner = (Spinner) findViewById(R.id.spinner_user_sex);
        sexImage = (ImageView) findViewById(R.id.img_sex);
        acceptCheckBox = (CheckBox) findViewById(R.id.bPrerregistroAccept);
        // CLICK ON "TERMS AND CONDITIONS" TEXT
        TextView tvTermsAndConditions = (TextView) findViewById(R.id.tvAcceptCondiciones);
        tvTermsAndConditions.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                // SAVE TEMPORAL FIELDS
                saveFields();
                // Fields were saved just above, so restoreFields() in onResume() refills them when
                // the user returns from the terms screen.
                Intent registroConfIntent = new Intent(context,
                        TermsAndConditionsActivity.class);
                startActivity(registroConfIntent);
            }
        });
        birthDateInput = (EditText) findViewById(R.id.txt_fechanacimiento);
        // Both a click and gaining focus open the picker. The text it writes is only shown;
        // register() builds birthDate from the three spinners instead.
        birthDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        birthDateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDatePicker();
                }
            }
        });

        registerButton = (Button) findViewById(R.id.btn_pregistrar);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The cases follow the order of the preregistro_user_sex_tratamientos array. Any
                // position beyond 1 falls back to the male icon.
                switch (position) {
                    case 0: // SENOR
                        sexImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_male));
                        break;
                    case 1: // SENORA
                        sexImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_female));
                        break;
                    default: // NINGUNO ELEGIDO
                        sexImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_male));
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // NADA ELEGIDO
            }
        });

        if (sexSpinner != null) {
            // Setting the adapter makes the spinner select position 0, which fires the listener
            // above and shows the male icon.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.preregistro_user_sex_tratamientos,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout
                    .simple_spinner_dropdown_item);
            sexSpinner.setAdapter(adapter);
        }

        nameInput.requestFocus();
        // analytics tracking
        Tracker tracker = ((ApplicationManager) getApplicationContext()).getTracker(
                ApplicationManager.TrackerType.APP_TRACKER);
        // The screen name sent to analytics is the activity title.
        tracker.setScreenName(getTitle().toString());
        tracker.send(new HitBuilders.AppViewBuilder().build());

    }

    // SETTING UP SPINNERS
    private void setupSpinners() {
        // BIRTH DATE
        daySpinner = (Spinner) findViewById(R.id.spinner_day);
        monthSpinner = (Spinner) findViewById(R.id.spinner_month);
        yearSpinner = (Spinner) findViewById(R.id.spinner_year);

        // DAY SPINNER
        List<String> aux = new ArrayList<>();
        // Index 0 is a placeholder, so position N of the day list is day N. register() treats
        // position 0 as "not chosen", and restoreFields() relies on this position-equals-value
        // mapping.
        aux.add(getString(R.string.day));
        for (int i = 1; i < 32; i++) {
            aux.add(String.valueOf(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, aux);
        adapter.setDropDownViewResource(android.R.layout
                .simple_spinner_dropdown_item);
        daySpinner.setAdapter(adapter);

        // MONTH SPINNER
        aux = new ArrayList<>();
        aux.add(getString(R.string.month));
        // Same layout as the day list: a placeholder at index 0, then months 1 to 12 at positions
        // 1 to 12.
        for (int i = 1; i < 13; i++) {
            aux.add(String.valueOf(i));
        }
        adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, aux);
        adapter.setDropDownViewResource(android.R.layout
                .simple_spinner_dropdown_item);
        monthSpinner.setAdapter(adapter);

        // YEAR SPINNER
        aux = new ArrayList<>();
        aux.add(getString(R.string.year));
        // ANOS DE 2002 A 1941
        for (int i = 2002; i > 1940; i--) {
            aux.add(String.valueOf(i));
        }
        adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, aux);
        adapter.setDropDownViewResource(android.R.layout
                .simple_spinner_dropdown_item);
        yearSpinner.setAdapter(adapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start too. It only changes fields when a RegisterModel already exists.
        restoreFields();
    }

    @Override
    public void onBackPressed() {
        // Saved before finishing, so returning to this step later restores the values.
        saveFields();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_register, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button saves the form like Back does, and then falls through to the
                // default handling.
                saveFields();
                break;
            case R.id.action_register_next:
                register();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called only from register() after validation has passed, so birthDate is already set. The
     * progress dialog opened here is closed by dismissProgress() in every callback path.
     */
    void sendRegistration() {

        progressDialog = ProgressDialog.show(context, null, getString(R.string.registrando_terminal));

        JSONObject jsonRequest = new JSONObject();
        // Any exception while filling the object is swallowed, so a failing put() just leaves the
        // remaining keys out of the request.
        try {
            jsonRequest.put("regid", registrationId);
            jsonRequest.put("date", DateUtils.formatNow());
            // The password is sent through CryptoUtils.encrypt, and the email is lower-cased.
            jsonRequest.put("pwd", CryptoUtils.encrypt(password));
            jsonRequest.put("mail", email.toLowerCase());
            String inputSex = "1"; // 1 MALE 2 FEMALE
            // Only position 1 (female) maps to "2"; every other position, including an unexpected
            // one, sends "1".
            if (sexSpinner.getSelectedItemPosition() == 1) inputSex = "2";
            jsonRequest.put("movilCountryCode", phoneCountryCode);
            jsonRequest.put("movil", phone);
            jsonRequest.put("nombre", nameInput.getText().toString());
            jsonRequest.put("apellidos", surnameInput.getText().toString());
            String inputDate = birthDate;// dd/mm/yyyy
            jsonRequest.put("fecha_nacimiento", inputDate);
            jsonRequest.put("sexo", inputSex);
        } catch (Throwable tx) { /*do nothing*/ }

        // Add device info
        AppUtils.addDeviceInfo(jsonRequest, context);

        // Wraps the inner object under the "prereg" operation; this outer object is what gets
        // posted.
        JSONObject dataToSend = AppUtils.buildSignedRequest("prereg", jsonRequest,
                null, context);

        AppUtils.logMessage("####### INTERNO: ",jsonRequest.toString());
        AppUtils.logMessage("####### EXTERNO: ",dataToSend.toString());

        sendRegisterRequest(dataToSend);
    }


    /**
     * Builds a fresh OkHttp client for each call, with 20-second read and connect timeouts, and
     * posts the signed JSON as a UTF-8 application/json body.
     */
    void sendRegisterRequest(JSONObject dataToSend) {

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);

        try {

            TypedByteArray dataToSendString = new TypedByteArray("application/json", dataToSend
                    .toString().getBytes("UTF-8"));

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient)).build();

            ApiEndpointInterface apiService =
                    restAdapter.create(ApiEndpointInterface.class);

            // Retrofit 1 runs these callbacks on the Android main thread, which is why they can
            // touch dialogs and start activities directly.
            apiService.createRegisterRequest(dataToSendString, new Callback() {

                @Override
                public void success(Object o, Response response) {
                    // The Callback is raw, so the body is cast to RegisterResponse here.
                    handleRegisterResponse((RegisterResponse) o, response);
                }

                public void handleRegisterResponse(final RegisterResponse registerResponse, final Response response) {
                    dismissProgress();
                    // There are three outcomes. r "OK" with ec 0 moves on to confirmation. r "OK"
                    // with any other ec shows ed in a dialog. Any other r shows ed in a toast.
                    if (registerResponse.getR().equals("OK")) {
                        if (registerResponse.getEc() == 0) {

                            String requestID = registerResponse.getRequestID();

                            Intent registroConfIntent = new Intent(context,
                                    FormularioConfirmaRegistroActivity.class);
                            registroConfIntent.putExtra("email", email);
                            registroConfIntent.putExtra("telefono", phone);
                            registroConfIntent.putExtra("telefono.cc", phoneCountryCode);
                            registroConfIntent.putExtra("password", password);
                            registroConfIntent.putExtra("request_id", requestID);

                            // The session key is set to the plain password the user entered, not
                            // to the encrypted value sent in the request.
                            appManager.setSessionKey(password);

                            // This activity is not finished, so Back from the confirmation screen
                            // returns here with the fields restored.
                            ActivityCompat.startActivity(FormularioPreregistroActivitySTEP2.this,
                                    registroConfIntent, ActivityOptionsCompat.makeSceneTransitionAnimation(FormularioPreregistroActivitySTEP2.this).toBundle());
                        } else {
                            // Dialog id 1 is delivered to the respButton handlers below, all of
                            // which take no action.
                            AcceptDialog.showAcceptDialog(FormularioPreregistroActivitySTEP2.this.context, FormularioPreregistroActivitySTEP2.this, 1,
                                    getString(R.string.info), registerResponse.getEd() + "", true);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(),
                                registerResponse.getEd(), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    dismissProgress();
                    // A NETWORK error queues the connection toast and then the generic one; every
                    // other kind shows only the generic toast.
                    if (retrofitError.getKind().equals(RetrofitError.Kind.NETWORK)) {
                        Toast.makeText(getApplicationContext(),
                                "Hubo un error con la conexión: \n" + retrofitError,
                                Toast.LENGTH_LONG).show();
                    }
                    Toast.makeText(getApplicationContext(),
                            "Hubo un error: \n" + retrofitError,
                            Toast.LENGTH_LONG).show();
                }
            });

        } catch (UnsupportedEncodingException e) {
            // The body could not be encoded, so no request is sent; only the progress dialog is
            // closed.
            Log.e("Exception", " " + e.getMessage());
            dismissProgress();
        }
    }

    @Override
    public void respButtonAccept(int idDialog) {
        // Every dialog id, including 1 from handleRegisterResponse, falls to default and does
        // nothing.
        switch (idDialog) {
            default:
                break;
        }
    }

    @Override
    public void respButtonCancel(int idDialog) {
        switch (idDialog) {
            default:
                break;
        }
    }

    @Override
    public void respOnCancelListener(int idDialog) {
        switch (idDialog) {
            default:
                break;
        }
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // Uses the platform getActionBar(), null-checked because the window may have no platform
        // action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Show the Up button in the action bar.
            if (getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Setup the enter and exit slide transitions (5.0+ only).
     * The enter transition slides from the right edge, the
     * exit transition slides to the left edge.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupTransitions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide inSlide = new Slide();
            inSlide.setSlideEdge(Gravity.RIGHT);
            getWindow().setEnterTransition(inSlide);

            Slide outSlide = new Slide();
            outSlide.setSlideEdge(Gravity.LEFT);
            getWindow().setExitTransition(outSlide);
        }
    }

    private void dismissProgress() {
        // Guards against no dialog having been shown yet and against dismissing one that is
        // already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private boolean isValidDate() {
        boolean valid = false;
        try {
            // Non-lenient parsing rejects days that overflow the month, such as "31/4/1990" or
            // "29/2/2001", while "29/2/2000" passes. Single-digit days and months such as
            // "5/3/1990" still parse.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            df.setLenient(false);
            // birthDate must be non-null here; register() assigns it just before calling.
            df.parse(birthDate);
            valid = true;
        } catch (ParseException e) {
            // no need to do anything
        }
        return valid;
    }

    private boolean isOldEnough() {
        boolean valid = false;
        // The DateUtils helpers decide how the string is parsed and how years are counted. A null
        // result counts as not old enough.
        Date birth = DateUtils.parseDateWithPattern(birthDate, "dd/MM/yyyy");
        if (birth != null) {
            int years = DateUtils.yearsSince(birth);
            // The minimum age is 14 whole years as counted by DateUtils.yearsSince; for example, a
            // result of 13 fails.
            if (years >= 14) valid = true;
        }
        return valid;
    }

    private void restoreFields() {
        if (appManager.getRegisterModel() != null) {
            // A tratamiento of -1 leaves the sex spinner where it is.
            if (appManager.getRegisterModel().getTratamiento() != -1) {
                sexSpinner.setSelection(appManager.getRegisterModel().getTratamiento());
            }
            if (appManager.getRegisterModel().getNombre() != null) {
                nameInput.setText(appManager.getRegisterModel().getNombre());
            }
            if (appManager.getRegisterModel().getApellidos() != null) {
                surnameInput.setText(appManager.getRegisterModel().getApellidos());
            }
            if (appManager.getRegisterModel().getF_nacimiento() != null) {
                birthDateInput.setText(appManager.getRegisterModel().getF_nacimiento());
                AppUtils.logMessage("####birthdate RECOVERED", birthDateInput.getText().toString());
                // Splits the stored "day/month/year" string; the spinners are only set when there
                // are exactly three parts.
                String[] parts = birthDateInput.getText().toString().split("/");
                if (parts.length == 3) {
                    AppUtils.logMessage("####birthdate RECOVERED[0]", parts[0]);
                    AppUtils.logMessage("####birthdate RECOVERED[1]", parts[1]);
                    AppUtils.logMessage("####birthdate RECOVERED[2]", parts[2]);
                    try {
                        // Works because day and month positions equal their values. For example,
                        // "5/3/1990" selects day position 5, month position 3, and year position
                        // 13, found by looking up the string "1990".
                        daySpinner.setSelection(Integer.valueOf(parts[0]));
                        monthSpinner.setSelection((Integer.valueOf(parts[1])));
                        yearSpinner.setSelection(((ArrayAdapter<String>) yearSpinner.getAdapter()).getPosition(parts[2]));
                    } catch (Throwable tx) {
                        Log.e("Exception", tx.getMessage());
                    }
                }
            }
            // Always applied, so a saved false unchecks the box.
            acceptCheckBox.setChecked(appManager.getRegisterModel().isCondiciones());
        }
    }

    private void saveFields() {
        // Creates the shared model the first time; later calls overwrite its fields.
        if (appManager.getRegisterModel() == null) {
            appManager.setRegisterModel(new RegisterModel());
        }
        appManager.getRegisterModel().setTratamiento(sexSpinner.getSelectedItemPosition());
        appManager.getRegisterModel().setNombre(nameInput.getText().toString());
        appManager.getRegisterModel().setApellidos(surnameInput.getText().toString());
        // Also updates birthDate. With unchosen spinners, the placeholder texts are joined with
        // "/" and saved as they are.
        birthDate = (String) daySpinner.getSelectedItem() + "/" +
                (String) monthSpinner.getSelectedItem() + "/" + (String) yearSpinner.getSelectedItem();
        AppUtils.logMessage("###birthdate", birthDate);
        appManager.getRegisterModel().setF_nacimiento(birthDate);//dd/mm/yyyy
        appManager.getRegisterModel().setCondiciones(acceptCheckBox.isChecked());
    }

    /**
     * Nothing is validated without a network connection. Otherwise all checks run, so a terms
     * error and a date error can both show at once. validatedTerms becomes true only from the
     * checkbox, and the date checks can only reset it to false.
     */
    public void register() {
        if (AppUtils.isNetworkAvailable(FormularioPreregistroActivitySTEP2.this)) {

            boolean validatedTerms = false;

            // ####### VALIDATION ######
            if (!acceptCheckBox.isChecked()) {
                acceptCheckBox.setError(getString(R.string.action_register_error_aceptar_condiciones));
                acceptCheckBox.requestFocus();
            } else {
                validatedTerms = true;
            }

            // VALIDATE DATE
            if (daySpinner.getSelectedItemPosition() == 0 ||
                    monthSpinner.getSelectedItemPosition() == 0 || yearSpinner.getSelectedItemPosition() == 0) {
                Snackbar.make(contentLayout, context.getString(R.string.fecha_nacimiento_no_definida), Snackbar.LENGTH_LONG).show();
                validatedTerms = false;
            } else {
                // dd/mm/yyyy
                birthDate = (String) daySpinner.getSelectedItem() + "/" +
                        (String) monthSpinner.getSelectedItem() + "/" + (String) yearSpinner.getSelectedItem();
                AppUtils.logMessage("###birthdate", birthDate);
                if (!isValidDate()) {
                    Snackbar.make(contentLayout, context.getString(R.string.fecha_nacimiento_invalida), Snackbar.LENGTH_LONG).show();
                    validatedTerms = false;
                } else {
                    if (!isOldEnough()) {
                        Snackbar.make(contentLayout, context.getString(R.string.action_register_error_fecha_nacimiento), Snackbar.LENGTH_LONG).show();
                        validatedTerms = false;
                    }
                }
            }

            // ####### IF FORM VALIDATED ######
            if (validatedTerms) {
                // saveFields() rebuilds birthDate to the same value and stores the form, so it can
                // be restored after returning from the next step.
                saveFields();
                // send registration
                sendRegistration();
            }
        } else {
            AppUtils.showNoInternetToast(FormularioPreregistroActivitySTEP2.this);
        }
    }

    public void showDatePicker() {

        android.app.DatePickerDialog picker = new android.app.DatePickerDialog(this,
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // DatePickerDialog months are 0-based, so 1 is added. Day and month are
                        // padded to two digits, so year 1990, monthOfYear 2, day 5 gives
                        // "05/03/1990".
                        String monthDate = "" + (monthOfYear + 1);
                        if (monthDate.length() < 2) monthDate = "0" + monthDate;
                        String dayDate = "" + dayOfMonth;
                        if (dayDate.length() < 2) dayDate = "0" + dayDate;
                        String yearDate = "" + year;
                        // A two-digit year gets a "19" prefix.
                        if (yearDate.length() == 2) yearDate = "19" + yearDate;
                        birthDateInput.setText(dayDate + "/" + monthDate + "/" +
                                yearDate);
                    }
                },
                Calendar.getInstance().get(Calendar.YEAR) - 15,
                Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        );
        picker.show();
    }

}
