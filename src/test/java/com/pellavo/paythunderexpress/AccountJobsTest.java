package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;
import standin.ServerState;

/** The account jobs: log-in, registration, mobile, passwords, mPIN, security, settings, profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private AppServer server;
    private ServerState.Account user;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        user = server.state.addAccount("ana@correo.example", "Ana", "secreta1");
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the next activity the app starts (from any context). */
    static Intent waitForStart() throws InterruptedException {
        final Intent[] found = new Intent[1];
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                found[0] = nextStarted();
                return found[0] != null;
            }
        });
        return found[0];
    }

    static void waitForToast() throws InterruptedException {
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
    }

    private LoginActivity typeLogin(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void loginWithEmailAndPasswordOpensTheHome() throws Exception {
        typeLogin("ana@correo.example", "secreta1");
        Intent home = waitForStart();
        assertEquals(SearchOffersActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(prefs().getBoolean("IsLoggedIn", false));
        assertEquals(user.terminalId, prefs().getString("terminal_id", ""));
        assertEquals(user.sessionKey, prefs().getString("sk", ""));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        typeLogin("ana@correo.example", "otra-clave");
        waitForToast();
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertTrue(!prefs().getBoolean("IsLoggedIn", false));
    }

    @Test
    public void registrationInTwoStepsWithTheSmsCodeLogsTheNewUserIn() throws Exception {
        FormularioPreregistroActivity step1 = Robolectric.buildActivity(FormularioPreregistroActivity.class).setup().get();
        ((EditText) step1.findViewById(R.id.txt_email)).setText("luis@correo.example");
        ((EditText) step1.findViewById(R.id.txt_password)).setText("clave123");
        ((EditText) step1.findViewById(R.id.txt_password_confirm)).setText("clave123");
        ((EditText) step1.findViewById(R.id.txt_telefono)).setText("600111222");
        step1.findViewById(R.id.btn_pregistrar).performClick();
        Intent toStep2 = shadowOf(step1).getNextStartedActivity();
        assertEquals(FormularioPreregistroActivitySTEP2.class.getName(), toStep2.getComponent().getClassName());

        FormularioPreregistroActivitySTEP2 step2 = Robolectric.buildActivity(FormularioPreregistroActivitySTEP2.class, toStep2).setup().get();
        ((EditText) step2.findViewById(R.id.txt_nombre)).setText("Luis");
        ((EditText) step2.findViewById(R.id.txt_apellido1)).setText("Gil");
        ((Spinner) step2.findViewById(R.id.spinner_day)).setSelection(7);
        ((Spinner) step2.findViewById(R.id.spinner_month)).setSelection(3);
        ((Spinner) step2.findViewById(R.id.spinner_year)).setSelection(20);
        ((CheckBox) step2.findViewById(R.id.bPrerregistroAccept)).setChecked(true);
        step2.findViewById(R.id.btn_pregistrar).performClick();
        Intent toConfirm = waitForStart();
        assertEquals(FormularioConfirmaRegistroActivity.class.getName(), toConfirm.getComponent().getClassName());
        ServerState.Account luis = server.state.accountsByEmail.get("luis@correo.example");
        assertEquals("Luis", luis.name);

        FormularioConfirmaRegistroActivity confirm = Robolectric.buildActivity(FormularioConfirmaRegistroActivity.class, toConfirm).setup().get();
        ServerState.Pending sms = server.state.pendings.get(toConfirm.getStringExtra("request_id"));
        ((EditText) confirm.findViewById(R.id.fCR_txt_cod_activacion)).setText(sms.code);
        confirm.findViewById(R.id.fCR_btn_aceptar).performClick();
        Intent toResult = waitForStart();
        assertEquals(ResultFormActivity.class.getName(), toResult.getComponent().getClassName());
        assertEquals(luis.terminalId, toResult.getStringExtra("terminalId"));

        ResultFormActivity result = Robolectric.buildActivity(ResultFormActivity.class, toResult).setup().get();
        result.findViewById(R.id.btn_aceptar).performClick();
        Intent home = waitForStart();
        assertEquals(SearchOffersActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(luis.sessionKey, prefs().getString("sk", ""));
    }
}
