package com.pellavo.paythunderexpress;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.pellavo.paythunderexpress.dialog.CvvDialog;
import com.pellavo.paythunderexpress.dialog.ExpirationPickerDialog;
import com.pellavo.paythunderexpress.interfaces.DialogActionListener;
import com.pellavo.paythunderexpress.interfaces.OptionChoiceListener;
import com.pellavo.paythunderexpress.util.AppUtils;

import java.util.Calendar;

/**
 * Add a bank card: number (prefilled from the NFC reading's extras pan, month, year), expiry,
 * CVV and alias. Once the data checks out (Luhn, expiry not past, 3-4 digit CVV), the card goes
 * to the bank's enrolment form (NuevaTarjetaWEB, which loads the server's validateTarjeta page);
 * the server reports the outcome with a "cvt" push, so the card list is marked for refresh.
 */
public class NuevaTarjeta extends BaseActivity2 implements OptionChoiceListener, DialogActionListener {

    /** Request codes: ExpirationPickerDialog shows the months for 3 and the years otherwise. */
    private static final int PICK_MONTH = 3;
    private static final int PICK_YEAR = 4;
    private static final int ASK_CVV = 5;

    private EditText panText;
    private EditText aliasText;
    private Button monthButton;
    private Button yearButton;
    private Button cvvButton;
    /** Two digits each, as the picker gives them ("05", "27"); null until chosen. */
    private String month;
    private String year;
    private String cvv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_nueva_tarjeta);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.new_card);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        panText = (EditText) findViewById(R.id.edit_pan);
        aliasText = (EditText) findViewById(R.id.edit_alias);
        monthButton = (Button) findViewById(R.id.btn_month);
        yearButton = (Button) findViewById(R.id.btn_year);
        cvvButton = (Button) findViewById(R.id.btn_cvv);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.get("pan") != null) {
                panText.setText(String.valueOf(extras.get("pan")).replaceAll("\\D", ""));
            }
            onOptionChosen(PICK_MONTH, twoDigits(extras.get("month")));
            onOptionChosen(PICK_YEAR, twoDigits(extras.get("year")));
        }

        monthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpirationPickerDialog.showExpirationPicker(NuevaTarjeta.this, NuevaTarjeta.this,
                        PICK_MONTH, null, null, true);
            }
        });
        yearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpirationPickerDialog.showExpirationPicker(NuevaTarjeta.this, NuevaTarjeta.this,
                        PICK_YEAR, null, null, true);
            }
        });
        cvvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CvvDialog.showCvvDialog(NuevaTarjeta.this, NuevaTarjeta.this, ASK_CVV, true);
            }
        });
        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCard();
            }
        });

        if (!((ApplicationManager) getApplicationContext()).getSessionManager().isLoggedIn()) {
            showMessageAndFinish(getString(R.string.login_required));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The last two digits of a month or year extra (an int or a string), or null. */
    private static String twoDigits(Object value) {
        if (value == null) {
            return null;
        }
        String digits = String.valueOf(value).replaceAll("\\D", "");
        if (digits.length() == 0) {
            return null;
        }
        if (digits.length() == 1) {
            return "0" + digits;
        }
        return digits.substring(digits.length() - 2);
    }

    /** Checks the form and hands the card to the bank's enrolment form. */
    void addCard() {
        String pan = panText.getText().toString().replaceAll("[\\s-]", "");
        String alias = aliasText.getText().toString().trim();
        if (pan.length() < 12 || pan.length() > 19 || !pan.matches("\\d+") || !AppUtils.luhnCheck(pan)) {
            panText.setError(getString(R.string.invalid_card_number));
            showToast(getString(R.string.invalid_card_number));
            return;
        }
        if (month == null || year == null) {
            showToast(getString(R.string.invalid_expiration));
            return;
        }
        Calendar now = Calendar.getInstance();
        int expiry = (2000 + Integer.parseInt(year)) * 100 + Integer.parseInt(month);
        if (expiry < now.get(Calendar.YEAR) * 100 + now.get(Calendar.MONTH) + 1) {
            showToast(getString(R.string.card_expired));
            return;
        }
        if (cvv == null || !cvv.matches("\\d{3,4}")) {
            showToast(getString(R.string.invalid_cvv));
            return;
        }
        if (alias.length() == 0) {
            aliasText.setError(getString(R.string.empty_card_alias));
            showToast(getString(R.string.empty_card_alias));
            return;
        }
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternetToOperateToast(this);
            return;
        }

        Intent intent = new Intent(this, NuevaTarjetaWEB.class);
        intent.putExtra("alias", alias);
        intent.putExtra("pan", pan);
        intent.putExtra("cvv", cvv);
        intent.putExtra("mes", month);
        intent.putExtra("ano", year);
        intent.putExtra("telefono", prefs.getString("telefono", ""));
        intent.putExtra("email", prefs.getString("email", ""));
        intent.putExtra("terminalId", prefs.getString("terminal_id", ""));
        startActivity(intent);

        // The new card reaches the list once the bank has validated it.
        ((ApplicationManager) getApplicationContext()).setCardsOutdated(true);
        setResult(RESULT_OK);
        finish();
    }

    // ---- expiry picker ----

    @Override
    public void onOptionChosen(int dialogId, String option) {
        if (option == null) {
            return;
        }
        if (dialogId == PICK_MONTH) {
            int m = Integer.parseInt(option);
            if (m >= 1 && m <= 12) {
                month = option;
                monthButton.setText(getString(R.string.month) + ": " + option);
            }
        } else if (dialogId == PICK_YEAR) {
            year = option;
            yearButton.setText(getString(R.string.year) + ": " + option);
        }
    }

    // ---- CVV dialog ----

    @Override
    public void onDialogResult(int dialogId, String result) {
        if (dialogId == ASK_CVV) {
            cvv = result == null ? null : result.trim();
            cvvButton.setText(cvv == null || cvv.length() == 0 ? getString(R.string.card_cvv)
                    : getString(R.string.card_cvv) + ": ***");
        }
    }

    @Override
    public void respOnCancelListener(int dialogId) {
    }

    @Override
    public void respButtonCancel(int dialogId) {
    }
}
