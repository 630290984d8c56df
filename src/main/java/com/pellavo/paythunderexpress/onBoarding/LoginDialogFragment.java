/*
 * Shows a login dialog with email and password fields and a link to password recovery, and hands
 * the entered credentials to the host activity. onCreateDialog inflates the layout and binds the
 * fields and buttons. Once the dialog is shown, it also takes over the OK button so that submit()
 * validates before anything closes. A valid submit hides the keyboard, calls the LoginListener
 * captured in onAttach, then pops the back stack. An invalid one leaves the dialog open with field
 * errors and a toast.
 */
package com.pellavo.paythunderexpress.onBoarding;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.RecoverPassActivity;

public class LoginDialogFragment extends DialogFragment {

    private EditText emailField;
    private EditText passwordField;
    private LoginListener listener;
    private TextView forgotPasswordLink;

    /**
     * The host activity must implement this. onAttach enforces it by casting, and notifyListener
     * calls onLogin only after validateInput passes.
     */
    public interface LoginListener {
        void onLogin(String email, String password);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_fragment_login, null);
        bindForgotLink(view);
        bindCredentials(view);

        builder.setView(view)
                .setTitle("Login")
                // Add action buttons
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // onShow replaces this listener, so once the dialog is visible this path no
                    // longer handles taps on OK.
                    public void onClick(DialogInterface dialog, int id) {
                        submit();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        hideKeyboard();
                        dismissDialog();
                    }
                });
        final AlertDialog dialog = builder.create();
        // AlertDialog closes itself after any builder button click. Setting a View.OnClickListener
        // directly on the positive button replaces that behaviour, so a failed validation keeps
        // the dialog open. The button only exists after the dialog is shown, which is why this is
        // done in an OnShowListener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                submit();
                            }
                        });
            }
        });
        return dialog;
    }

    /**
     * The listener receives the credentials before the fragment is popped, while the fields are
     * still readable.
     */
    private void submit() {
        if(validateInput()){
            hideKeyboard();
            notifyListener();
            dismissDialog();
        }else{
            Toast.makeText(getActivity(), "Hubo un error al validar los datos",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void bindForgotLink(View view) {
        forgotPasswordLink = (TextView) view.findViewById(R.id.link_to_forgot_your_pass);

        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openRecoverPassword();
            }
        });
    }

    private void bindCredentials(View view) {
        emailField = (EditText) view.findViewById(R.id.email);
        passwordField = (EditText) view.findViewById(R.id.password);
    }

    /**
     * Checks the password first and the email second, so when both fail the email field ends up
     * with focus. The password must be non-empty and at least 4 characters: "abc" fails and "abcd"
     * passes. The email must be non-empty and contain '@'. Failures are shown on the fields
     * through setError, and the method returns true only when no check failed.
     */
    private boolean validateInput() {
        View focusView = null;
        boolean cancel = false;
        String password = passwordField.getText().toString();
        String email = emailField.getText().toString();

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        } else if (password.length() < 4) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else if (!email.contains("@")) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        // focusView is non-null whenever cancel is true, because every branch that sets cancel
        // also sets focusView.
        if (cancel) {
            focusView.requestFocus();
        }

        return !cancel;
    }

    private void notifyListener() {
        // listener is null after onDetach; the credentials are then dropped without any callback.
        if(listener != null){
            listener.onLogin(
                    emailField.getText().toString(),
                    passwordField.getText().toString());
        }
    }

    private void hideKeyboard() {
        // Uses whichever view in the activity currently has focus; if none has focus, the keyboard
        // is left as it is.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // Throws at attach time if the host does not implement LoginListener, instead of failing
        // later on submit.
        try {
            listener = (LoginListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        listener = null;
    }

    /**
     * Abre la ventana para solicitar contraseña
     */
    private void openRecoverPassword() {
        Intent openRecoverPasswordActivity = new Intent(getActivity(), RecoverPassActivity.class);
        getActivity().startActivity(openRecoverPasswordActivity);

    }

    /**
     * Closes by popping the fragment manager's top back-stack entry at once, rather than calling
     * dismiss().
     */
    private void dismissDialog() {
        this.getFragmentManager().popBackStackImmediate();
    }
}
