/*
 * Collects the first registration step (email, password with confirmation, and phone number with a
 * country prefix) and forwards it to FormularioPreregistroActivitySTEP2. Form values are mirrored
 * into the RegisterModel held by ApplicationManager. saveFormData writes that model before each
 * submit, loadSavedData reads it back on every onResume, and back navigation replaces it with an
 * empty model. A Facebook login path fills the same model from the Graph "me" profile and marks it
 * as a Facebook registration. That path also locks the email and hides the password fields, so
 * register then skips form validation.
 */
package com.pellavo.paythunderexpress;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.transition.Fade;
import android.transition.Slide;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.interfaces.DialogButtonListener;
import com.pellavo.paythunderexpress.model.RegisterModel;
import com.pellavo.paythunderexpress.util.AccountUtils;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CountryCodes;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Activity para el formulario on-line de suscripción. Paso 1: Recepción del email, telefono y contraseña.
 * Se utilizará una clase "wizard" para aglutinar el envio de todos los datos del registro, así poder centralizar
 * este en la siguiente activity.
 */
public class FormularioPreregistroActivity extends AppCompatActivity implements DialogButtonListener {

    /**
     * Set to this activity in onCreate; used later for building the next-step Intent and inflating
     * the error dialog view.
     */
    private Context context = null;

    /**
     * Its selected position is stored in RegisterModel as the country code index, and its selected
     * text is sent as the prefix extra.
     */
    private Spinner countrySpinner;

    /**
     * Password visibility icons; both are hidden whenever the form switches to Facebook
     * registration.
     */
    private ImageView showPasswordIcon1;
    private ImageView showPasswordIcon2;

    private SharedPreferences preferences = null;

    /**
     * Read from the private "preferences" store in onCreate, defaulting to an empty string when no
     * value was saved.
     */
    private String registrationId = null;

    /**
     * Holds the last dialog built by showFbErrorDialog so acceptErrorFBLogin can dismiss it; stays
     * null until a Facebook error is shown.
     */
    private AlertDialog errorDialog;

    private final int stepNumber = 1;

    private Button loginButton = null;
    private Button registerButton = null;

    private EditText emailField;
    private EditText passwordField;
    private EditText passwordConfirmField;
    private EditText phoneField;

    private ArrayAdapter<CharSequence> countryAdapter;

    /**
     * The application object, which owns the shared RegisterModel that survives moving between
     * registration steps.
     */
    private ApplicationManager appManager;

    /**
     * Created fresh on each Facebook login attempt, and onActivityResult feeds login results into
     * it.
     */
    private CallbackManager callbackManager;

    // variables para el alta con Facebook
    private String fbUserId = null;
    /**
     * Profile values from the latest Graph response; each is reset to null at the start of
     * onCompleted, so a field absent from a later response never keeps a stale value.
     */
    private String fbBirthday = null;
    private String fbFirstName = null;
    private String fbLastName = null;
    private String fbName = null;
    private String fbEmail = null;
    private String fbGender = null;
    private String fbPictureUrl = null;
    private String fbAccessToken = null;


	/**
	 * Sets up the window, views and listeners, then tries to pre-fill email and phone from device
	 * accounts, then picks a country prefix from the locale. Saved model data is applied later in
	 * onResume, so it overrides these defaults.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// FLAG_SECURE keeps the window content out of screenshots and non-secure displays, because
		// this form shows passwords.
		super.onCreate(savedInstanceState);

        // evitamos capturas de pantalla
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // inicio SDK Facebook
        FacebookSdk.sdkInitialize(getApplicationContext());

		// The Facebook SDK is initialised before any LoginManager use in loginWithFacebook.
		context = this;

        setContentView(R.layout.activity_registro_1);
        setupActionBar();

        // La Activity puede tener una transición de entrada
        if (Build.VERSION.SDK_INT >= 21) {
        	enableEnterTransition();
        }

        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // The second argument is the value returned when the key has never been stored.
        registrationId = preferences.getString("registration_id", "");

        appManager = (ApplicationManager) getApplicationContext();

        // [Facebook] Inicializamos...
        loginButton = (Button) findViewById(R.id.login_button);
        showPasswordIcon1 = (ImageView) findViewById(R.id.iv_pass_1);
        showPasswordIcon2 = (ImageView) findViewById(R.id.iv_pass_2);
        countrySpinner = (Spinner) findViewById(R.id.spinner_telefonoCountryCode);
        emailField = (EditText) findViewById(R.id.txt_email);
        passwordField = (EditText) findViewById(R.id.txt_password);
        passwordConfirmField = (EditText) findViewById(R.id.txt_password_confirm);
        phoneField = (EditText) findViewById(R.id.txt_telefono);

        registerButton = (Button) findViewById(R.id.btn_pregistrar);
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                register();
            }
        });

        // adaptador con los prefijos telefonicos de los paises
        countryAdapter = ArrayAdapter.createFromResource(this, R.array.preregistro_telefono_custom, android.R.layout.simple_spinner_item);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);

        // Any failure while reading account data, including a null account info reaching
        // getPhones, lands in the Throwable catch and is only logged, leaving the fields as they
        // are.
        try {
            // intentamos recuperar datos de telefono e email del telefono
            emailField.setText("");

            String email = null;
            AccountUtils.AccountInfo accoutInfo = AccountUtils.getAccountInfo(this);

            // Only the first email of the account list is used.
            if (accoutInfo != null && accoutInfo.getEmails()!=null && accoutInfo.getEmails().size() > 0) {
                email = accoutInfo.getEmails().get(0);
                emailField.setText(email);
            }

            List<String> lPhones = accoutInfo.getPhones();
            if (lPhones != null) {
                // Takes the first phone longer than 7 characters after trimming and stops there.
                for (int i = 0; i < lPhones.size(); i++) {
                    String sPhone = lPhones.get(i);
                    if (sPhone != null) {
                        sPhone = sPhone.trim();
                        if (sPhone.length() > 7) {
                            // sacamos el pais
                            String sCountryCode = "";
                            // Numbers longer than 9 characters keep only their last 9 digits for
                            // the field. For example, "+34612345678" (12 characters) splits into
                            // prefix "+34" and field text "612345678", while an 8- or 9-character
                            // number is kept whole.
                            if (sPhone.length() > 9) {
                                sCountryCode = sPhone.substring(0,sPhone.length() - 9);
                                sPhone = sPhone.substring(sPhone.length() - 9);
                            }

                            // prellenamos
                            phoneField.setText(sPhone);
                            break;
                        }
                    }
                }
            }

        } catch (Throwable t) {
            AppUtils.logMessage("#### [UserProfile]", " Se produjo un error: " + t.getMessage());
        }
        // Runs after the adapter is attached, because it looks up the prefix's position in
        // countryAdapter.
        selectDefaultCountry();

        // Get tracker.
        Tracker t = ((ApplicationManager) getApplicationContext()).getTracker(
                ApplicationManager.TrackerType.APP_TRACKER);
        // Set screen name.
        t.setScreenName(getTitle().toString());
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
	}

    /**
     * Runs on first display and on every return from the next step, so values saved in the shared
     * model are put back into the fields each time.
     */
    @Override
	protected void onResume() {
		super.onResume();		
		// loading previous saved data
		loadSavedData();
	}

    /**
     * Forwards the login activity's result to the Facebook CallbackManager, which is what triggers
     * the onSuccess, onCancel or onError callback registered in loginWithFacebook.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Replacing the model with an empty one discards everything entered, so reopening the flow
     * starts from a blank form.
     */
    @Override
    public void onBackPressed() {

        // borramos el modelo del singleton
        ((ApplicationManager) getApplicationContext()).setRegisterModel(new RegisterModel());

        super.onBackPressed();
    }

    /**
     * Supporting methods
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_register, menu);
		return true;
	}

    /**
     * The "next" menu action submits like the register button. The home (up) action clears the
     * shared model just as back does, and still falls through to the superclass.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch (id) {
            case R.id.action_register_next:
			{
				this.register();
				break;
			}
            case android.R.id.home:
            {
                // hit on back button
                ((ApplicationManager) getApplicationContext()).setRegisterModel(new RegisterModel());

                break;
            }
            default:
                break;
        }
		return super.onOptionsItemSelected(item);
	}

    /**
     * Public and takes a View, giving a layout click handler an entry point into the Facebook
     * login.
     */
    public void getFBdata(View view) {
        loginWithFacebook();
    }

    // login con Facebook
    private void loginWithFacebook(){

        // creamos el Callback e inicializamos
        callbackManager = CallbackManager.Factory.create();
        // The Facebook session is logged out first, so every attempt shows a new login and returns
        // a new access token.
        LoginManager.getInstance().logOut();

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile, email, user_birthday, user_friends"));
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        Log.e("********FB: ", "onSuccess");
                        Log.e("********loginResult: ", loginResult.toString());

                        // On success, the profile is requested asynchronously with the returned
                        // token, and the form is filled only inside this request's completion
                        // callback.
                        GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(
                                        org.json.JSONObject object,
                                        GraphResponse response) {

                                    try {
                                        // inicializamos
                                        fbUserId = null;
                                        fbBirthday = null;
                                        fbFirstName = null;
                                        fbLastName = null;
                                        fbName = null;
                                        fbEmail = null;
                                        fbGender = null;
                                        fbPictureUrl = null;
                                        fbAccessToken = null;

                                        // Each key is read only when present, so missing profile
                                        // data leaves its field null.
                                        if (object.has("id")) {
                                            fbUserId = object.getString("id");
                                            Log.e("ID: ", "" + fbUserId);
                                        }

                                        if (object.has("birthday")) {
                                            fbBirthday = object.getString("birthday");
                                            Log.e("BIRTHDAY: ", "" + fbBirthday);
                                        }

                                        if (object.has("first_name")) {
                                            fbFirstName = object.getString("first_name");
                                            Log.e("FIRST NAME: ", "" + fbFirstName);
                                        }

                                        if (object.has("last_name")) {
                                            fbLastName = object.getString("last_name");
                                            Log.e("LAST NAME: ", "" + fbLastName);
                                        }

                                        if (object.has("name")) {
                                            fbName = object.getString("name");
                                            Log.e("NAME: ", "" + fbName);
                                        }

                                        if (object.has("email")) {
                                            fbEmail = object.getString("email");
                                            Log.e("EMAIL: ", "" + fbEmail);
                                        }

                                        if (object.has("gender")) {
                                            fbGender = object.getString("gender");
                                            Log.e("GENDER: ", "" + fbGender);
                                        }

                                        if (object.has("id")) {
                                            // The picture URL is built from the user id rather
                                            // than read from the response.
                                            fbPictureUrl = "https://graph.facebook.com/"+ object.getString("id") + "/picture";
                                            Log.e("IMAGE: ", fbPictureUrl);
                                        }

                                        if (loginResult.getAccessToken().getToken() != null) {
                                            fbAccessToken = loginResult.getAccessToken().getToken();
                                        }

                                        // Id, token and email are all required to switch the form
                                        // to Facebook mode. Otherwise the error dialog names a
                                        // missing email specifically, or shows a generic error for
                                        // any other gap.
                                        if (fbUserId != null && fbAccessToken != null && fbEmail != null) {

                                            fillFromFacebook();

                                            // fijación campos
                                            emailField.setEnabled(false);
                                            // In Facebook mode the password fields are removed
                                            // from the layout, because the access token stands in
                                            // as the password in fillFromFacebook.
                                            passwordField.setVisibility(View.GONE);
                                            passwordConfirmField.setVisibility(View.GONE);
                                            showPasswordIcon1.setVisibility(View.GONE);
                                            showPasswordIcon2.setVisibility(View.GONE);
                                            loginButton.setVisibility(View.GONE);
                                        }
                                        else {
                                            // mensaje de error Facebook
                                            String errorMessage = getString(R.string.unexpected_error_login_fb);
                                            if (fbEmail == null){
                                                errorMessage = getString(R.string.no_email_login_fb);
                                            }

                                            // abrir el dialog de error
                                            showFbErrorDialog(errorMessage);
                                        }

                                    }catch (JSONException e){
                                        // JSON errors and null-pointer errors in the response
                                        // handling are only logged, leaving the form unchanged.
                                        Log.e("** Exception: ", e.getMessage());
                                    } catch (NullPointerException e) {
                                        Log.e("** Exception: ", e.getMessage());
                                    }
                                }
                            });

                        // These fields define which profile keys the onCompleted handler above can
                        // find in the response.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,email,gender, birthday");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {

                        Log.e("********FB: ", "onCancel");
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.recover_fb_canceled),
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(FacebookException exception) {

                        Log.e("********FB: ", "onError");
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.recover_fb_error),
                                Toast.LENGTH_LONG).show();
                    }

                });
    }

    /**
     * Public and takes a View, so a button in the error dialog layout can close it. If no dialog
     * was ever shown, the resulting exception is caught and logged.
     */
    public void acceptErrorFBLogin(View view) {
        try{
            errorDialog.dismiss();
        }catch (Exception e){
            Log.e("Exception", " " + e.getMessage());
        }
    }

    /**
     * The DialogButtonListener callbacks have only a default branch, so every button id is
     * ignored.
     */
    @Override
    public void respButtonAccept(int idButton) {

        switch (idButton){
            default:
                break;
        }
    }

    @Override
    public void respButtonCancel(int idButton) {
        switch (idButton){
            default:
                break;
        }
    }

    @Override
    public void respOnCancelListener(int idButton) {
        switch (idButton){
            default:
                break;
        }
    }

    // Auto-selecting country code
    private void selectDefaultCountry() {
        // Maps the device locale's ISO country, such as "ES", to a prefix string through
        // CountryCodes. The spinner then moves to the adapter position whose text equals that
        // prefix.
        String countryIso = Locale.getDefault().getCountry();
        String code = CountryCodes.getCountryCode(countryIso);
        if(!code.equals(null)){
            int spinnerPosition = countryAdapter.getPosition(code);
            countrySpinner.setSelection(spinnerPosition);
        }
    }

    /**
     * Defines a fade enter transition for this Activity.
     * Only called on Android 5.0 (API 21) and later.
	 */
    @TargetApi(21)
	private void enableEnterTransition() 
    {
        // Repeats the API 21 check made in onCreate, so the method is harmless if it is called
        // from elsewhere.
        if (android.os.Build.VERSION.SDK_INT >= 21) 
        {
            Fade fade = new Fade();
            getWindow().setEnterTransition(fade);
        }
    }
    
	@TargetApi(11)
	private void setupActionBar() {	 
        // Only enables the up arrow when a framework action bar exists. The up press is then
        // handled in onOptionsItemSelected.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && getActionBar() != null)
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Copies non-empty model values back into the fields. A country index of -1 means no prefix
	 * has been saved, and the password fills both password fields so a round trip passes the
	 * confirmation check.
	 */
	private void loadSavedData() {

        // cargamos los campos del modelo
        if ((appManager.getRegisterModel()) != null) {

            if (appManager.getRegisterModel().getTelefono() != null)
                phoneField.setText(appManager.getRegisterModel().getTelefono());

            if (appManager.getRegisterModel().getCc() != -1)
                countrySpinner.setSelection(appManager.getRegisterModel().getCc());

            if (appManager.getRegisterModel().getEmail() != null)
                emailField.setText(appManager.getRegisterModel().getEmail());

            if (appManager.getRegisterModel().getPass() != null) {
                passwordField.setText(appManager.getRegisterModel().getPass());
                passwordConfirmField.setText(appManager.getRegisterModel().getPass());
            }

            // A Facebook registration restored from the model keeps its locked email and hidden
            // password fields. Here they are made INVISIBLE rather than GONE, so they keep their
            // space in the layout.
            if (appManager.getRegisterModel().isFBregister()) {
                emailField.setEnabled(false);
                passwordField.setVisibility(View.INVISIBLE);
                passwordConfirmField.setVisibility(View.INVISIBLE);
                showPasswordIcon1.setVisibility(View.INVISIBLE);
                showPasswordIcon2.setVisibility(View.INVISIBLE);
                loginButton.setVisibility(View.GONE);
            }
        }
	}

    // guardamos los datos en el modelo singleton
    private void saveFormData() {

        // Creates the shared model on demand, so register works even after the model was never
        // set.
        if (appManager.getRegisterModel() == null) {
            appManager.setRegisterModel(new RegisterModel());
        }

        appManager.getRegisterModel().setTelefono(phoneField.getText().toString());
        // The spinner's position index is stored, not the prefix text; loadSavedData relies on
        // this when it calls setSelection.
        appManager.getRegisterModel().setCc(countrySpinner.getSelectedItemPosition());
        appManager.getRegisterModel().setEmail(emailField.getText().toString());
        appManager.getRegisterModel().setPass(passwordField.getText().toString());
    }

    /**
     * Uses the platform's email pattern against the whole string; null is rejected before
     * matching.
     */
    public static final boolean isValidEmail(String email) {
        if (email == null)
            return false;
        else
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    
    /**
     * Requires at least 6 characters after trimming. For example, " abc12 " trims to "abc12" (5
     * characters) and fails.
     */
    public static final boolean isValidPassword(String password) {
    	return (password != null && password.trim().length() > 5);
    }

    /**
     * Saves the form into the shared model first, so entered data is kept even when there is no
     * network or validation fails. With a network available, it validates the form unless this is
     * a Facebook registration. It then opens step 2 with the phone, email and password as extras.
     */
    public void register() {

        saveFormData();

        if (AppUtils.isNetworkAvailable(this)) {
            Intent intent = null;

            Boolean validInputData = true;

            // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            // VALIDATION - form
            // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

            if (!appManager.getRegisterModel().isFBregister()) {

                // All three checks run, and each failure calls requestFocus, so focus ends on the
                // last invalid field.
                if (!isValidEmail(emailField.getText().toString())) {
                    emailField.setError(getString(R.string.action_register_error_email));

                    emailField.requestFocus();

                    validInputData = false;
                }

                if (!isValidPassword(passwordField.getText().toString())) {
                    passwordField.setError(getString(R.string.action_register_error_password_basic));

                    passwordField.requestFocus();

                    validInputData = false;
                }

                if (!passwordField.getText().toString().equals(passwordConfirmField.getText().toString())) {
                    // A confirmation mismatch clears any error on the password field, so only the
                    // confirm field shows a message.
                    passwordField.setError(null);
                    passwordConfirmField.setError(getString(R.string.action_register_error_password_confirm));

                    passwordConfirmField.requestFocus();

                    validInputData = false;
                }
            }


            //INICIO DE NAVEGACION
            if(validInputData)
            {
                intent = new Intent(context, FormularioPreregistroActivitySTEP2.class);

                // The prefix extra is the spinner item's text, while getPhoneNumber adjusts the
                // number according to that same prefix.
                intent.putExtra("movil.countryCode", this.countrySpinner.getSelectedItem().toString());
                intent.putExtra("movil.telefono", getPhoneNumber());
                intent.putExtra("email", emailField.getText().toString());
                intent.putExtra("password", passwordField.getText().toString());

                // transicion de salida para API > 21
                if(Build.VERSION.SDK_INT > 21)
                {
                    Slide slide = new Slide();
                    slide.setSlideEdge(Gravity.LEFT);
                    getWindow().setExitTransition(slide);
                }

                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(this);
                ActivityCompat.startActivity(this, intent, options.toBundle());
            }
            //FIN DE NAVEGACION
        } else {
            AppUtils.showNoInternetToast(this);
        }
    }

    /**
     * Strips one leading zero for the UK (+44) and Ireland (+353) prefixes only. For example,
     * "+44" with "07700900123" becomes "7700900123", while "+34" with "0612345678" is returned
     * unchanged.
     */
    private String getPhoneNumber() {
        // Get the number
        String countrycode = countrySpinner.getSelectedItem().toString();
        String phone = phoneField.getText().toString();

        /**
         * Si se introduce 07... en UK o IRL (en otros paises no aplica), se debe
         * enviar al Backend sin el '0'
         */
        if ((countrycode.equals("+44") || countrycode.equals("+353")) && phone.startsWith("0")) {
            phone = phone.substring(1);
        }

        return phone;
    }

    /**
     * Builds a non-cancelable dialog from a custom layout, so it closes only through
     * acceptErrorFBLogin.
     */
    private void showFbErrorDialog(String msgError) {

        View v = View.inflate(context, R.layout.dialog_error_login_via_facebook, null);
        TextView tvDetails = (TextView) v.findViewById(R.id.details);

        // rellenamos los datos
        tvDetails.setText(msgError);

        // creamos el dialog
        errorDialog = new AlertDialog.Builder(FormularioPreregistroActivity.this)
                .setIcon(R.drawable.ic_idea)
                .setView(v)
                .setCancelable(false).show();

    }

    /**
     * Writes the Graph profile into the shared model and sets the Facebook flag, which register
     * and loadSavedData check to skip validation and lock the form.
     */
    private void fillFromFacebook() {

        ApplicationManager aM = (ApplicationManager) getApplicationContext();

        // creamos el modelo
        if (aM.getRegisterModel() == null) {
            aM.setRegisterModel(new RegisterModel());
        }

        // marcamos el flag de registro FB
        aM.getRegisterModel().setFBregister(true);

        // email
        if (fbEmail != null) {
            emailField.setText(fbEmail);
            aM.getRegisterModel().setEmail(fbEmail);
        }

        // nombre y apellidos
        if (fbFirstName != null && fbLastName != null) {
            if (fbFirstName != null)
                aM.getRegisterModel().setNombre(fbFirstName);

            if (fbLastName != null)
                aM.getRegisterModel().setApellidos(fbLastName);
        }
        else if (fbName != null) {
            aM.getRegisterModel().setNombre(fbName);
        }

        //nacimiento
        if (fbBirthday != null) {
            aM.getRegisterModel().setF_nacimiento(fbBirthday);
        }

        // password por el accessToken
        if (fbAccessToken != null) {
            // The access token is stored as the model's password.
            aM.getRegisterModel().setPass(fbAccessToken);
        }

        // género
        if (fbGender != null) {

            // Only "female" maps to treatment 1. Any other gender value leaves the treatment
            // untouched.
            if (fbGender.equalsIgnoreCase("female")) {
                aM.getRegisterModel().setTratamiento(1);
            }
        }

    }

}
