/*
 * Dialog that authenticates the user with a fingerprint and offers a typed password as a fallback.
 * setMode, setCryptoObject and setResultCode configure it before it is shown, because the layout
 * and the sensor read them when the view is created and when it resumes. onResume and onPause
 * start and stop the sensor through FingerprintUiHelper. Its callbacks post the outcome on the
 * application's appHelper and close the dialog. A submitted password goes to the hosting
 * activity's listener instead, with no event posted. The fragment registers on appHelper in
 * onCreate and unregisters in onDestroy.
 */
package com.pellavo.paythunderexpress.fingerprint;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellavo.paythunderexpress.ApplicationManager;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.holder.AuthenticationEvent;
import com.pellavo.paythunderexpress.interfaces.FingerprintCompatListener;
import com.pellavo.paythunderexpress.interfaces.FingerprintListener;
import com.pellavo.paythunderexpress.util.AppUtils;

/**
 * Asks for a fingerprint, with a password stage. The outcome is posted on appHelper as an
 * AuthenticationEvent: 0 cancelled, 1 mPIN chosen, 2 second button outside the fingerprint stage,
 * 3 fingerprint unavailable, 4 fingerprint succeeded, 5 fingerprint failed. Each event carries
 * resultCode.
 */
public class FingerprintDialogFragment extends DialogFragment implements TextView.OnEditorActionListener, FingerprintUiHelper.Callback {

    public enum Stage {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED,
        PASSWORD
    }

    private Button secondButton;
    private Button cancelButton;
    private View fingerprintContainer;
    private View backupContainer;
    private EditText passwordField;
    private TextView passwordDescription;
    private TextView newFingerprintDescription;
    private CheckBox useFingerprintCheck;

    /**
     * Read by onCreateView, onResume and the second button; defaults to FINGERPRINT.
     */
    private Stage mode = Stage.FINGERPRINT;
    /**
     * Stays null unless setCryptoObject is called; it is passed as is to startListening.
     */
    private FingerprintManager.CryptoObject cryptoObject;

    private FingerprintUiHelper fingerprintUi;
    private InputMethodManager inputMethodManager;
    private SharedPreferences preferences;
    private FingerprintListener callback;
    private FingerprintCompatListener compatCallback;

    private ApplicationManager appManager = null;
    private Context context = null;
    /**
     * Defaults to -1; setResultCode must run before the dialog reports if the event is to carry
     * another value.
     */
    private int resultCode = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes. mode, cryptoObject and resultCode
        // survive rotation, and onCreate and onDestroy, and so register and unregister, run once
        // per dialog rather than once per activity.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);

        // Register EventBus
        try {
            // onAttach runs before onCreate, so the activity is already available here.
            context = FingerprintDialogFragment.this.getActivity();
            appManager = ((ApplicationManager)context.getApplicationContext());
            appManager.appHelper.register(FingerprintDialogFragment.this);

        }catch(Throwable t){
            AppUtils.logMessage("### Error", " al inicializar el FingerprintAuthenticationDialogFragment...");
            AppUtils.logMessage("### Error", " " + t.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.sign_in));
        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        cancelButton = (Button) v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posts code 0; the dialog closes whatever the stage.
                appManager.appHelper.post(new AuthenticationEvent(0, "El usuario canceló la autenticación...", getResultCode()));
                dismiss();
            }
        });

        secondButton = (Button) v.findViewById(R.id.second_dialog_button);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In the fingerprint stage the button is labelled "use password"; it reports code
                // 1 and closes. In the other stages it is labelled OK, reports code 2 and closes.
                // A typed password is submitted only through the keyboard's GO action.
                if (mode == Stage.FINGERPRINT) {
                    appManager.appHelper.post(new AuthenticationEvent(1, "El usuario desea autenticar con mPIN...", getResultCode()));
                    dismiss();
                } else {
                    appManager.appHelper.post(new AuthenticationEvent(2, "Se produjo un error inesperado...", getResultCode()));
                    dismiss();
                }
            }
        });

        fingerprintContainer = v.findViewById(R.id.fingerprint_container);
        backupContainer = v.findViewById(R.id.backup_container);
        passwordField = (EditText) v.findViewById(R.id.password);
        passwordField.setOnEditorActionListener(this);
        passwordDescription = (TextView) v.findViewById(R.id.password_description);
        useFingerprintCheck = (CheckBox) v.findViewById(R.id.use_fingerprint_in_future_check);
        newFingerprintDescription = (TextView) v.findViewById(R.id.new_fingerprint_enrolled_description);
        // Built on the platform FingerprintManager taken from the activity context. This fragment
        // receives the helper's success and error callbacks.
        fingerprintUi = new FingerprintUiHelper(
                context.getSystemService(FingerprintManager.class),
                (ImageView) v.findViewById(R.id.fingerprint_icon),
                (TextView) v.findViewById(R.id.fingerprint_status), this
        );

        // The layout follows the stage only here, so a setMode call after the view exists changes
        // behaviour but not the layout.
        updateLayoutForMode();

        // If the sensor cannot be used, code 3 is posted and the dialog closes at once; the view
        // is still returned.
        if( fingerprintUi.isFingerprintAvailable()){
            // Se puede continuar, dejo que el usuario use su huella
        }else{
            // Fuerza ingreso de mPIN
            appManager.appHelper.post(new AuthenticationEvent(3, "La autenticación por huella no está disponible. Se fuerza mPIN...", getResultCode()));
            dismiss();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sensor listens only in the fingerprint stage. onPause stops it in every stage, so it
        // is active only while the dialog is resumed.
        if (mode == Stage.FINGERPRINT) {
            fingerprintUi.startListening(cryptoObject);
        }
    }

    @Override
    public void onDestroy() {
        appManager.appHelper.unregister(FingerprintDialogFragment.this);
        super.onDestroy();
    }

    /**
     * Call before the view is created if the layout is to match; onResume reads this each time.
     */
    public void setMode(Stage stage) {
        mode = stage;
    }

    @Override public void onPause() {
        super.onPause();
        fingerprintUi.stopListening();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The screens implement the platform listener or the support-library one; a submitted
        // password is reported to whichever the activity implements.
        Activity activity = getActivity();
        // Both checks run, so an activity that implements both listeners gets both calls.
        if (activity instanceof FingerprintListener) {
            callback = (FingerprintListener) activity;
        }
        if (activity instanceof FingerprintCompatListener) {
            compatCallback = (FingerprintCompatListener) activity;
        }
        // The default shared preferences hold the "use fingerprint" choice that submitPassword
        // writes.
        inputMethodManager = context.getSystemService(InputMethodManager.class);
        preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    /**
     * The Compat screens hand over the support-library object; the sensor is driven through the
     * platform FingerprintManager, so its cipher, signature or MAC is wrapped again.
     */
    public void setCryptoObject(FingerprintManagerCompat.CryptoObject compatObject) {
        // Uses whichever of cipher or signature is set, checked in that order; the MAC branch is
        // taken when neither is set.
        if (compatObject.getCipher() != null) {
            this.cryptoObject = new FingerprintManager.CryptoObject(compatObject.getCipher());
        } else if (compatObject.getSignature() != null) {
            this.cryptoObject = new FingerprintManager.CryptoObject(compatObject.getSignature());
        } else {
            this.cryptoObject = new FingerprintManager.CryptoObject(compatObject.getMac());
        }
    }

    private final Runnable showKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            inputMethodManager.showSoftInput(passwordField, 0);
        }
    };

    /**
     * Password path: an empty entry is ignored and the dialog stays open. Otherwise, in the
     * new-fingerprint stage, the checkbox choice is saved, and if it is ticked the listeners are
     * told to use "default_key". Then the field is cleared, each listener gets onAuthResult(false,
     * null) and the dialog closes. No AuthenticationEvent is posted on this path.
     */
    private void submitPassword() {
        String password = passwordField.getText().toString();
        if (isPasswordValid(password)) {
            if (mode == Stage.NEW_FINGERPRINT_ENROLLED) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.use_fingerprint_to_authenticate_key), useFingerprintCheck.isChecked());
                // apply writes to disk in the background, while the in-memory value changes at
                // once.
                editor.apply();

                if (useFingerprintCheck.isChecked()) {
                    if (callback != null) {
                        callback.onStatusChanged2("default_key", true);
                    }
                    if (compatCallback != null) {
                        compatCallback.onStatusChanged3("default_key", true);
                    }

                    // EL USUARIO REGISTRÓ UNA NUEVA HUELLA
                    // Quiere que se use la huella en el futuro
                    // Cambia el modo para activar el uso de fingerprint
                    mode = Stage.FINGERPRINT;
                }
            }
            passwordField.setText("");
            if (callback != null) {
                callback.onAuthResult(false, null);
            }
            if (compatCallback != null) {
                compatCallback.onAuthResult(false, null);
            }
            dismiss();
        }
    }

    private boolean isPasswordValid(String password) {
        // Any non-empty text passes; the password is not compared against anything here.
        return password.length() > 0;
    }

    private void updateLayoutForMode() {
        switch (mode) {
            case FINGERPRINT:
                cancelButton.setText(R.string.cancel);
                secondButton.setText(R.string.use_password);
                fingerprintContainer.setVisibility(View.VISIBLE);
                backupContainer.setVisibility(View.GONE);
                break;
            // NEW_FINGERPRINT_ENROLLED uses the password layout, and additionally swaps the
            // description for the new-fingerprint text and shows the checkbox.
            case NEW_FINGERPRINT_ENROLLED:
                // Fall through
            case PASSWORD:
                cancelButton.setText(R.string.cancel);
                secondButton.setText(R.string.ok);
                fingerprintContainer.setVisibility(View.GONE);
                backupContainer.setVisibility(View.VISIBLE);
                if (mode == Stage.NEW_FINGERPRINT_ENROLLED) {
                    passwordDescription.setVisibility(View.GONE);
                    newFingerprintDescription.setVisibility(View.VISIBLE);
                    useFingerprintCheck.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        boolean result = false;
        // Only the GO action submits. Returning false for other actions lets the editor handle
        // them as usual.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            submitPassword();
            result = true;
        }
        return result;
    }

    /**
     * CALL BACKS de fingerptint
     */
    @Override public void onFingerprintSucceeded() {
        // Informo la autenticación por fingerprint
        appManager.appHelper.post(new AuthenticationEvent(4, "Autenticación por huella: -OK-", getResultCode()));
        dismiss();
    }

    /**
     * CALL BACKS de fingerptint: the sensor stopped with an error.
     */
    @Override public void onFingerprintAccepted() {
        // Informo el fallo de la autenticación por fingerprint; the screens answer code 5 with
        // the "huella no reconocida" message and ask for the mPIN.
        appManager.appHelper.post(new AuthenticationEvent(5, "Autenticación por huella: -ERROR-", getResultCode()));
        // Each time FingerprintUiHelper calls this, the dialog closes after a single report, so
        // trying again needs a new dialog.
        dismiss();
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * Must be set before any outcome is posted for the subscriber to see it.
     */
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
