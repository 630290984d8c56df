/*
 * Dialog fragment that collects a four-digit PIN from an on-screen keypad and passes it to the
 * host activity. newInstance packs the request code and message into arguments, onCreate unpacks
 * them and resets the PIN, and onCreateView binds each keypad button to handleKey. handleKey then
 * routes to appendDigit, clearPin or submitPin. Four digit boxes show "*" for the positions
 * already typed, and text watchers recolour each box whenever its text changes, so the masking and
 * colouring follow enteredPin. The host must implement PinListener, which is checked in onAttach;
 * it receives the PIN together with the request code.
 */
package com.pellavo.paythunderexpress;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pellavo.paythunderexpress.dialog.AcceptDialog;
import com.pellavo.paythunderexpress.interfaces.DialogButtonListener;

/**
 * A simple {@link DialogFragment} subclass. Use the
 * {@link PinRequestDialog#newInstance} factory method to create an
 * instance of this fragment.
 */
public class PinRequestDialog extends DialogFragment implements DialogButtonListener {
    /**
     * Argument keys for the request code, the message text and the boolean flag written by the
     * three-argument factory.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    /**
     * Passed back unchanged with the PIN, so the host can tell which request a PIN answers.
     */
    private int requestCode;
    private String message;

    /**
     * The host activity, set in onAttach and cleared in onDetach; submitPin skips the callback
     * while it is null.
     */
    private PinListener listener;

    private TextView messageView;
    private TextView digit1View, digit2View, digit3View, digit4View;
    private Button button1, button2, button3, button4, button5, button6, button7, button8, button9, button0;
    private Button buttonOk, buttonDelete;

    /**
     * Digits typed so far, never more than four characters; it starts empty in onCreate and is
     * reset by clearPin.
     */
    private String enteredPin;


    public PinRequestDialog() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param request requestCode.
     * @param msg El mensaje a presentar al usuario.
     * @return A new instance of fragment PinRequestDialog.
     */
    public static PinRequestDialog newInstance(int request, String msg) {
        PinRequestDialog fragment = new PinRequestDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, request);
        args.putString(ARG_PARAM2, msg);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Crea una nueva instancia guardando además un indicador en los argumentos.
     * @param request RequestCode
     * @param msg El mensaje a mostrar al usuario.
     * @param showForgot Indicador que se guarda en los argumentos.
     * @return La nueva instancia del DialogFragment.
     */
    public static PinRequestDialog newInstance(int request, String msg, boolean showForgot) {
        // Takes the same arguments as the two-argument factory and also stores the flag under
        // ARG_PARAM3.
        PinRequestDialog fragment = new PinRequestDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, request);
        args.putString(ARG_PARAM2, msg);
        args.putBoolean(ARG_PARAM3, showForgot);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // enteredPin is set only inside this branch, so the dialog must be created through
        // newInstance; without arguments it stays null and appendDigit cannot read its length.
        if (getArguments() != null) {
            requestCode = getArguments().getInt(ARG_PARAM1);
            message = getArguments().getString(ARG_PARAM2);
            enteredPin = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        // The layout is inflated with attachToRoot false because the fragment machinery adds the
        // returned view itself.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_pinrequest_new, container, false);
        // Removing the title must happen before the dialog content is set, and getDialog() is null
        // when the fragment is not shown as a dialog; any failure is ignored so the keypad still
        // appears.
        try {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }catch(Throwable t){

        }

        this.messageView = (TextView) view.findViewById(R.id.txt_message);
        this.messageView.setText(this.message);

        this.digit1View = (TextView) view.findViewById(R.id.txt_digit_1);
        this.digit2View = (TextView) view.findViewById(R.id.txt_digit_2);
        this.digit3View = (TextView) view.findViewById(R.id.txt_digit_3);
        this.digit4View = (TextView) view.findViewById(R.id.txt_digit_4);

        this.button0 = (Button) view.findViewById(R.id.button_0);
        this.button1 = (Button) view.findViewById(R.id.button_1);
        this.button2 = (Button) view.findViewById(R.id.button_2);
        this.button3 = (Button) view.findViewById(R.id.button_3);
        this.button4 = (Button) view.findViewById(R.id.button_4);
        this.button5 = (Button) view.findViewById(R.id.button_5);
        this.button6 = (Button) view.findViewById(R.id.button_6);
        this.button7 = (Button) view.findViewById(R.id.button_7);
        this.button8 = (Button) view.findViewById(R.id.button_8);
        this.button9 = (Button) view.findViewById(R.id.button_9);
        this.buttonDelete = (Button) view.findViewById(R.id.button_del);
        this.buttonOk = (Button) view.findViewById(R.id.button_ok);
        // Buttons are bound and watchers added only after every view field above is assigned,
        // because both methods use those fields.
        bindButtons();
        addDigitWatchers();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement PinListener fails here, at attach time, instead of
            // later when the PIN is submitted.
            listener = (PinListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached dialog never calls back into its former activity.
        listener = null;
    }

    /**
     * Adds the text change listeners to set the digit background to filled or empty depending on the
     * content of the digits.
     */
    private void addDigitWatchers(){
        this.digit1View.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text, which is always the "*" from appendDigit, fills the box; the
                // setText("") calls in clearPin turn it back to empty.
                if (s.toString().length() > 0) {
                    setDigitFilled(digit1View);
                } else {
                    setDigitEmpty(digit1View);
                }
            }
        });
        this.digit2View.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().length()>0) {
                    setDigitFilled(digit2View);
                }else{
                    setDigitEmpty(digit2View);
                }
            }
        });
        this.digit3View.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().length()>0) {
                    setDigitFilled(digit3View);
                }else{
                    setDigitEmpty(digit3View);
                }
            }
        });
        this.digit4View.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().length()>0) {
                    setDigitFilled(digit4View);
                }else{
                    setDigitEmpty(digit4View);
                }
            }
        });
    }

    /**
     * The empty and filled states differ only in background colour; the box text itself is either
     * "*" or blank.
     */
    private void setDigitEmpty(TextView digit){
        digit.setBackgroundColor(getResources().getColor(R.color.gris_muy_claro));
    }

    private void setDigitFilled(TextView digit){
        digit.setBackgroundColor(getResources().getColor(R.color.accent));
    }

    /**
     * Binds the click listeners of the buttons to handle the keys.
     */
    private void bindButtons(){
        // Each digit key sends its own button label, so the text shown on the button is exactly
        // what gets appended to the PIN.
        this.button0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleKey(button0.getText().toString());
            }
        });
        this.button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleKey(button1.getText().toString());
            }
        });
        this.button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleKey(button2.getText().toString());
            }
        });
        this.button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleKey(button3.getText().toString());
            }
        });
        this.button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleKey(button4.getText().toString());
            }
        });
        this.button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleKey(button5.getText().toString());
            }
        });
        this.button6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleKey(button6.getText().toString());
            }
        });
        this.button7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleKey(button7.getText().toString());
            }
        });
        this.button8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleKey(button8.getText().toString());
            }
        });
        this.button9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleKey(button9.getText().toString());
            }
        });
        this.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete sends null, which handleKey treats as clearing the whole PIN rather than
                // removing one digit.
                handleKey(null);
            }
        });
        this.buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK sends its label, and handleKey compares it with the literal "OK", so this
                // button's text must be exactly "OK" for a submit to happen.
                handleKey(buttonOk.getText().toString());
            }
        });
    }

    /**
     * Handles the key press on the keypad.
     * @param key Indicates the key pressed with it's string representation. null indicates deletion.
     */
    public void handleKey(String key){
        // The null check comes first so that equals is never called on a null key.
        if(key == null){
            clearPin();
        }else if(key.equals("OK")){
            submitPin();
        }else {
            appendDigit(key);
        }
    }

    /**
     * Clears the digits of the PIN and the string of the entered PIN.
     */
    public void clearPin(){
        // Clearing the four boxes fires their watchers, which repaint every box in the empty
        // colour.
        this.digit1View.setText("");
        this.digit2View.setText("");
        this.digit3View.setText("");
        this.digit4View.setText("");
        enteredPin = "";
    }

    /**
     * Appends the indicated key to the digits of the entered PIN.
     * @param key The string to append to the existing PIN.
     */
    public void appendDigit(String key){
        // Presses after the fourth digit are dropped, which keeps enteredPin at no more than four
        // characters.
        if(enteredPin.length() < 4) {
            // Marcar el dígito correspondiente
            switch (enteredPin.length()) {
                case 0:
                    digit1View.setText("*");
                    break;
                case 1:
                    digit2View.setText("*");
                    break;
                case 2:
                    digit3View.setText("*");
                    break;
                case 3:
                    digit4View.setText("*");
                    break;
            }
            // Agregar la cadena al PIN.
            enteredPin = enteredPin + key;
        }
    }

    /**
     * Submits the PIN to the interface listener.
     */
    public void submitPin(){
        // Only exactly four characters are submitted. Shorter input opens an error dialog that
        // uses this fragment as its button listener, and the typed digits are kept.
        if(enteredPin.length() == 4) {
            if (listener != null) {
                // Nothing here dismisses the dialog or clears the PIN after the callback.
                listener.onPinEntered(enteredPin, requestCode);
            }
        }else{
            AcceptDialog.showAcceptDialog(PinRequestDialog.this.getActivity(), this,
                    1,getResources().getString(R.string.invalid_mpin),
                    getResources().getString(R.string.input_error_mpin_length), false);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to receive the entered PIN.
     */
    public interface PinListener{
        /**
         * Receives the four-character PIN and the request code that was given to newInstance.
         */
        public void onPinEntered(String pin, int requestCode);
    }

    /**
     * These handlers receive the buttons of the length-error dialog opened by submitPin; none of
     * them acts, so the keypad state does not change.
     */
    @Override
    public void respButtonCancel(int requestCode) {

    }

    @Override
    public void respButtonAccept(int requestCode) {

    }

    @Override
    public void respOnCancelListener(int requestCode) {

    }
}
