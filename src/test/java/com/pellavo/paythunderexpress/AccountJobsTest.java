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
import android.app.Activity;
import android.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.support.design.widget.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;
import android.app.Dialog;
import android.widget.TextView;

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
        ShadowDialog.reset();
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

    /** The screen a log-in opens, once the log-in has also cached the drawer's menus. */
    static Intent loggedIn() throws InterruptedException {
        Intent home = waitForStart();
        final ApplicationManager app = (ApplicationManager) RuntimeEnvironment.getApplication();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return app.getAdminUrls() != null;
            }
        });
        return home;
    }

    /** The home opened for a logged-in user, once it has its offers and menus. */
    static SearchOffersActivity home(Intent intent) throws InterruptedException {
        final SearchOffersActivity home = Robolectric.buildActivity(SearchOffersActivity.class, intent).setup().get();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return ((ApplicationManager) home.getApplication()).getSyncDate() != null
                        && home.findViewById(R.id.loading).getVisibility() == View.GONE;
            }
        });
        return home;
    }

    @Test
    public void loginWithEmailAndPasswordOpensTheHome() throws Exception {
        server.state.addMenu("Mi banco", server.getUrl() + "/banco");
        user.phone = "611222333";
        // The address as the user typed it, in capitals and all.
        typeLogin("Ana@Correo.example", "secreta1");
        Intent home = loggedIn();
        assertEquals(SearchOffersActivity.class.getName(), home.getComponent().getClassName());
        java.util.ArrayList<com.pellavo.paythunderexpress.model.AdminURL> menus =
                ((ApplicationManager) RuntimeEnvironment.getApplication()).getAdminUrls();
        assertEquals("Mi banco", menus.get(menus.size() - 1).getMenu());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("IsLoggedIn", false));
        assertEquals(user.terminalId, prefs().getString("terminal_id", ""));
        assertEquals(user.sessionKey, prefs().getString("sk", ""));

        // No mPIN yet: the home offers to define it, and the security screen to create it.
        SearchOffersActivity shown = home(home);
        assertEquals(shown.getString(R.string.message_define_mpin_dialog), waitForDialog());
        accept();
        assertEquals(GenerateMpinActivity.class.getName(), nextStarted().getComponent().getClassName());
        SettingsSecurityActivity security = Robolectric.buildActivity(SettingsSecurityActivity.class).setup().get();
        assertEquals(security.getString(R.string.action_create_mPin),
                ((TextView) security.findViewById(R.id.txt_status)).getText().toString());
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

    /** Waits for an alert dialog (AcceptDialog and the like) and returns its message. */
    static String waitForDialog() throws InterruptedException {
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog)
                        && d.findViewById(android.R.id.message) != null;
            }
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the positive button of the latest alert dialog. */
    static void accept() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Types a PIN on the PinRequestDialog on top of the screen and presses OK. */
    static void typePin(final Activity activity, String pin) throws InterruptedException {
        final Fragment[] top = new Fragment[1];
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                top[0] = activity.getFragmentManager().findFragmentById(android.R.id.content);
                return top[0] instanceof PinRequestDialog && top[0].getView() != null;
            }
        });
        View v = top[0].getView();
        int[] ids = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
                R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};
        for (char c : pin.toCharArray()) {
            v.findViewById(ids[c - '0']).performClick();
        }
        v.findViewById(R.id.button_ok).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void validatingTheMobileWithTheSmsCodeKeepsThePhone() throws Exception {
        TestSupport.logIn(user);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValidarMovilActivity.class)
                .putExtra("telefono", "611222333").putExtra("telefono.cc", "34");
        ValidarMovilActivity screen = Robolectric.buildActivity(ValidarMovilActivity.class, intent).setup().get();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return !server.state.pendings.isEmpty();
            }
        });
        // a wrong code first
        ((EditText) screen.findViewById(R.id.edittext_code)).setText("000000");
        screen.findViewById(R.id.btn_code).performClick();
        assertEquals(screen.getString(R.string.validation_mobile_ERROR), waitForDialog());
        ShadowDialog.getLatestDialog().dismiss();
        ServerState.Pending sms = server.state.pendings.values().iterator().next();
        ((EditText) screen.findViewById(R.id.edittext_code)).setText(sms.code);
        screen.findViewById(R.id.btn_code).performClick();
        assertEquals(screen.getString(R.string.validation_mobile_OK), waitForDialog());
        accept();
        assertEquals("611222333", user.phone);
        assertEquals("611222333", prefs().getString("telefono", ""));
        assertEquals(SearchOffersActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recoveringThePasswordSendsANewOneThatLogsIn() throws Exception {
        user.birthDate = "7/3/1990";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecoverPassActivity.class)
                .putExtra("email", user.email).putExtra("birthday", "19900307");
        Robolectric.buildActivity(RecoverPassActivity.class, intent).setup();
        Intent login = waitForStart();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("Te hemos enviado una nueva contraseña a tu correo", ShadowToast.getTextOfLatestToast());
        String newPassword = user.mail.substring(user.mail.lastIndexOf(' ') + 1);
        typeLogin(user.email, newPassword);
        assertEquals(SearchOffersActivity.class.getName(), loggedIn().getComponent().getClassName());
    }

    private ChangePasswordActivity changePassword(String old, String now, String confirm) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class)
                .putExtra("email", user.email);
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.old_password)).setText(old);
        ((EditText) screen.findViewById(R.id.new_password)).setText(now);
        ((EditText) screen.findViewById(R.id.new_password_confirm)).setText(confirm);
        screen.findViewById(R.id.btn_change).performClick();
        return screen;
    }

    @Test
    public void changedPasswordIsTheOneThatWorksNext() throws Exception {
        TestSupport.logIn(user);
        changePassword("secreta1", "nueva22", "nueva22");
        assertEquals(LoginActivity.class.getName(), waitForStart().getComponent().getClassName());
        assertTrue(!prefs().getBoolean("IsLoggedIn", false));
        typeLogin(user.email, "secreta1");
        waitForToast();
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        typeLogin(user.email, "nueva22");
        assertEquals(SearchOffersActivity.class.getName(), loggedIn().getComponent().getClassName());
    }

    @Test
    public void changePasswordRules() throws Exception {
        TestSupport.logIn(user);
        ChangePasswordActivity screen = changePassword("secreta1", "nueva22", "otra");
        assertEquals("Hubo un error con los campos", ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.action_register_error_password_confirm),
                ((EditText) screen.findViewById(R.id.new_password_confirm)).getError().toString());
        ShadowToast.reset();
        changePassword("equivocada", "nueva22", "nueva22");
        waitForToast();
        assertEquals("La contraseña actual no es correcta", ShadowToast.getTextOfLatestToast());
        assertEquals(AppServer.md5("secreta1"), user.passwordMd5);
    }

    private GenerateMpinActivity mpinScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenerateMpinActivity.class)
                .putExtra("telefono", user.phone).putExtra("telefono.cc", user.phoneCc);
        return Robolectric.buildActivity(GenerateMpinActivity.class, intent).setup().get();
    }

    @Test
    public void creatingThenChangingTheMpin() throws Exception {
        TestSupport.logIn(user);
        GenerateMpinActivity screen = mpinScreen();
        typePin(screen, "1234");
        typePin(screen, "1234");
        assertEquals(screen.getString(R.string.pin_creation_OK), waitForDialog());
        assertEquals("1234", user.mpin);
        assertEquals(user.pinKey, prefs().getString("clave_pin", ""));
        accept();

        screen = mpinScreen();
        typePin(screen, "1234");  // the current one
        typePin(screen, "5678");
        typePin(screen, "5678");
        assertEquals(screen.getString(R.string.pin_changed_OK), waitForDialog());
        assertEquals("5678", user.mpin);
    }

    @Test
    public void mpinRules() throws Exception {
        TestSupport.logIn(user);
        GenerateMpinActivity screen = mpinScreen();
        typePin(screen, "1234");
        typePin(screen, "4321");
        assertEquals(screen.getString(R.string.input_error_mpin), waitForDialog());
        ShadowDialog.getLatestDialog().dismiss();
        user.mpin = "1111";
        screen = mpinScreen();
        typePin(screen, "2222");  // not the current one
        typePin(screen, "5678");
        typePin(screen, "5678");
        assertEquals(screen.getString(R.string.pin_changed_ERROR), waitForDialog());
        assertEquals("1111", user.mpin);
        ShadowDialog.getLatestDialog().dismiss();
        screen = mpinScreen();
        typePin(screen, "1111");
        typePin(screen, "5678");
        typePin(screen, "5679");  // a confirmation that differs
        assertEquals(screen.getString(R.string.input_error_mpin), waitForDialog());
        assertEquals("1111", user.mpin);
    }

    @Test
    public void aGuestGoesFromTheHomeThroughTheOnboardingToLogInOrRegister() throws Exception {
        final SearchOffersActivity home = Robolectric.buildActivity(SearchOffersActivity.class).setup().get();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return home.findViewById(R.id.loading).getVisibility() == View.GONE;
            }
        });
        home.navigateTo(2);
        assertEquals(home.getString(R.string.login_required), ShadowToast.getTextOfLatestToast());
        Intent toOnboarding = nextStarted();
        assertEquals(com.pellavo.paythunderexpress.onBoarding.OnBoardingActivity.class.getName(),
                toOnboarding.getComponent().getClassName());
        com.pellavo.paythunderexpress.onBoarding.OnBoardingActivity screen = Robolectric.buildActivity(
                com.pellavo.paythunderexpress.onBoarding.OnBoardingActivity.class, toOnboarding).setup().get();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) screen.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(screen.getString(R.string.text_1),
                ((TextView) pager.getChildAt(0).findViewById(R.id.text)).getText().toString());
        screen.findViewById(R.id.btn_register).performClick();
        assertEquals(FormularioPreregistroActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        typeLogin(user.email, "secreta1");
        Intent toHome = loggedIn();
        assertEquals(SearchOffersActivity.class.getName(), toHome.getComponent().getClassName());

        // The phone isn't validated yet: the home asks for it and leads to its validation.
        home(toHome);
        Dialog validate = ShadowDialog.getLatestDialog();
        ((EditText) validate.findViewById(R.id.editText_telefono)).setText("600111222");
        validate.findViewById(R.id.btn_ok).performClick();
        Intent validation = nextStarted();
        assertEquals(ValidarMovilActivity.class.getName(), validation.getComponent().getClassName());
        assertEquals("600111222", validation.getStringExtra("telefono"));
    }

    @Test
    public void profileIsShownAndItsChangesKept() throws Exception {
        user.surname = "Ruiz";
        user.phone = "611222333";
        TestSupport.logIn(user);
        final MiPerfilNEWActivity screen = Robolectric.buildActivity(MiPerfilNEWActivity.class).setup().get();
        final EditText surname = (EditText) screen.findViewById(R.id.txt_apellido1);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return surname.getText().toString().equals("Ruiz");
            }
        });
        assertEquals("Ana", ((EditText) screen.findViewById(R.id.txt_nombre)).getText().toString());
        shadowOf(screen).clickMenuItem(R.id.action_edit);
        ((EditText) screen.findViewById(R.id.txt_localidad)).setText("Sevilla");
        ((EditText) screen.findViewById(R.id.txt_provincia)).setText("Sevilla");
        surname.setText("Ruiz Gil");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return "Ruiz Gil".equals(user.surname);
            }
        });
        assertEquals("Sevilla", user.profile.get("ciudad").getAsString());
        assertEquals("Sevilla", user.profile.get("provincia").getAsString());

        shadowOf(screen).clickMenuItem(R.id.action_my_friends);
        Intent friends = waitForStart();
        assertEquals(ChatWeb.class.getName(), friends.getComponent().getClassName());
        assertEquals(server.getUrl() + "/invitaciones?t=" + user.terminalId, friends.getStringExtra("url"));
    }

    @Test
    public void termsAndFaqPagesComeFromTheServer() throws Exception {
        typeLogin(user.email, "secreta1");
        loggedIn();
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();
        assertEquals(server.getUrl() + "/legal",
                shadowOf((android.webkit.WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        HelpSupportActivity help = Robolectric.buildActivity(HelpSupportActivity.class).setup().get();
        assertEquals(server.getUrl(),
                shadowOf((android.webkit.WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** Lets the app's delayed steps run (Handler.postDelayed of a few seconds), then the server's. */
    static void later() throws InterruptedException {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
    }

    /** Accepts the PellavoDialogFragment on top (its own accept button). */
    static void acceptPellavoDialog() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void resettingTheMpinForgetsIt() throws Exception {
        user.mpin = "1234";
        TestSupport.logIn(user);
        SettingsSecurityActivity screen = Robolectric.buildActivity(SettingsSecurityActivity.class).setup().get();
        screen.findViewById(R.id.btn_reset_mpin).performClick();
        acceptPellavoDialog();
        // The app forgets its PIN key a moment after the server's answer arrives.
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() throws InterruptedException {
                later();
                return "".equals(prefs().getString("clave_pin", "x"));
            }
        });
        assertEquals(null, user.mpin);
        assertEquals(screen.getString(R.string.action_create_mPin),
                ((TextView) screen.findViewById(R.id.txt_status)).getText().toString());
    }

    @Test
    public void fingerprintSignInTurnsOnWithTheMpinAndOff() throws Exception {
        user.mpin = "1234";
        TestSupport.logIn(user);
        android.hardware.fingerprint.FingerprintManager fm = RuntimeEnvironment.getApplication()
                .getSystemService(android.hardware.fingerprint.FingerprintManager.class);
        org.robolectric.shadows.ShadowFingerprintManager shadowFm = org.robolectric.shadow.api.Shadow.extract(fm);
        shadowFm.setIsHardwareDetected(true);
        shadowFm.setDefaultFingerprints(1);
        final SettingsSecurityActivity screen = Robolectric.buildActivity(SettingsSecurityActivity.class).setup().get();
        screen.findViewById(R.id.btn_activate_fingerprint).performClick();
        acceptPellavoDialog();
        Intent toMpin = shadowOf(screen).getNextStartedActivity();
        assertTrue(toMpin.getBooleanExtra("is_activiting_fingerprint", false));
        GenerateMpinActivity mpin = Robolectric.buildActivity(GenerateMpinActivity.class, toMpin).setup().get();
        typePin(mpin, "1234");
        typePin(mpin, "4321");
        typePin(mpin, "4321");
        waitForDialog();
        accept();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() throws InterruptedException {
                later();
                return !prefs().getString("clave_f_pin", "").isEmpty();
            }
        });
        assertTrue(user.fingerprint);
        assertEquals(screen.getString(R.string.action_enabled_fingerprint),
                ((TextView) screen.findViewById(R.id.txt_status_fingerprint)).getText().toString());

        screen.findViewById(R.id.btn_reset_fingerprint).performClick();
        acceptPellavoDialog();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() throws InterruptedException {
                later();
                return prefs().getString("clave_f_pin", "x").isEmpty();
            }
        });
        assertTrue(!user.fingerprint);
    }

    @Test
    public void entryAsksForThePermissionsThenOpensTheHome() throws Exception {
        InicioActivity screen = Robolectric.buildActivity(InicioActivity.class).setup().get();
        assertTrue(shadowOf(screen).getLastRequestedPermission() != null);
        assertTrue(!screen.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA,
                android.Manifest.permission.GET_ACCOUNTS);
        screen = Robolectric.buildActivity(InicioActivity.class).setup().get();
        assertEquals(SearchOffersActivity.class.getName(), waitForStart().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refreshedPushTokenIsRegisteredWithTheServer() throws Exception {
        TestSupport.logIn(user);
        Robolectric.setupService(com.pellavo.paythunderexpress.fcm.MyInstanceIDListenerService.class).onTokenRefresh();
        final String token = prefs().getString("registration_id", "");
        assertTrue(!token.isEmpty());
        Intent start;
        do {  // past the services the app's start-up starts
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(
                com.pellavo.paythunderexpress.fcm.MyRegistrationIntentService.class.getName()));
        Robolectric.buildIntentService(com.pellavo.paythunderexpress.fcm.MyRegistrationIntentService.class, start)
                .create().handleIntent();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return token.equals(user.regId);
            }
        });
    }

    @Test
    public void settingsKeepTheNotificationsChoiceOpenSecurityAndLogOut() throws Exception {
        TestSupport.logIn(user);
        final ApplicationManager app = (ApplicationManager) RuntimeEnvironment.getApplication();
        // from the home's drawer, once the home has loaded the user's menus
        SearchOffersActivity home = Robolectric.buildActivity(SearchOffersActivity.class).setup().get();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return app.getSyncDate() != null;
            }
        });
        Intent toSettings = settingsFrom(home);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
        CheckBox notifications = (CheckBox) screen.findViewById(R.id.checkbox_notificaciones);
        notifications.setChecked(!notifications.isChecked());
        boolean chosen = notifications.isChecked();
        CheckBox listening = (CheckBox) screen.findViewById(R.id.checkbox_listening_offers);
        listening.setChecked(!listening.isChecked());
        boolean listen = listening.isChecked();
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals(chosen, app.getSessionManager().isShowOffersNotifications());
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(chosen, ((CheckBox) screen.findViewById(R.id.checkbox_notificaciones)).isChecked());
        assertEquals(listen, ((CheckBox) screen.findViewById(R.id.checkbox_listening_offers)).isChecked());
        screen.findViewById(R.id.layout_security).performClick();
        assertEquals(SettingsSecurityActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.layout_exit).performClick();
        Intent first = waitForStart();
        Intent second = waitForStart();
        Intent restart = first.getComponent() != null ? first : second;
        assertEquals(SearchOffersActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue((first.getComponent() != null ? second : first).hasCategory(Intent.CATEGORY_HOME));
        screen.findViewById(R.id.layout_logout).performClick();
        assertEquals(screen.getString(R.string.session_expirated), ShadowToast.getTextOfLatestToast());
        assertTrue(!prefs().getBoolean("IsLoggedIn", true));
    }

    /** The home's drawer item "Configuración": the intent that opens Settings (the home starts services too). */
    private static Intent settingsFrom(SearchOffersActivity home) {
        home.navigateTo(10);
        Intent toSettings;
        do {
            toSettings = shadowOf(home).getNextStartedActivity();
        } while (!toSettings.getComponent().getClassName().equals(SettingsActivity.class.getName()));
        return toSettings;
    }

    /** Settings opens with whatever its drawer holds: logged out from the home, then with stale menus. */
    @Test
    public void settingsOpenForALoggedOutUserAndWithStaleMenus() throws Exception {
        final ApplicationManager app = (ApplicationManager) RuntimeEnvironment.getApplication();
        SearchOffersActivity home = Robolectric.buildActivity(SearchOffersActivity.class).setup().get();
        Intent toSettings = settingsFrom(home);
        final Menu drawer = ((NavigationView) Robolectric.buildActivity(SettingsActivity.class, toSettings)
                .setup().get().findViewById(R.id.nav_view)).getMenu();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return drawer.size() > 0;
            }
        });
        TestSupport.logIn(user);
        server.state.addMenu("Mi banco", server.getUrl() + "/banco");
        app.setSyncDate(new java.util.Date(System.currentTimeMillis() - 31 * 60 * 1000L));
        // the nine fixed items and the server's one
        openSettingsWithDrawerItems(10);
        // Menus synced two hours and five minutes ago are stale too.
        server.state.addMenu("Mi seguro", server.getUrl() + "/seguro");
        app.setSyncDate(new java.util.Date(System.currentTimeMillis() - 125 * 60 * 1000L));
        openSettingsWithDrawerItems(11);
    }

    /** Opens Settings and waits until its drawer holds this many items. */
    private static void openSettingsWithDrawerItems(final int items) throws InterruptedException {
        final SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().size() == items;
            }
        });
    }

    @Test
    public void facebookLoginLogsInOrOffersTheRegistration() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_facebook).performClick();
        Intent toFacebook = shadowOf(login).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", toFacebook.getComponent().getClassName());
        shadowOf(login).receiveResult(toFacebook, Activity.RESULT_CANCELED, null);
        assertEquals(login.getString(R.string.login_fb_canceled), ShadowToast.getTextOfLatestToast());
        assertTrue(!prefs().getBoolean("IsLoggedIn", false));

        // a Facebook user who gave Facebook no e-mail
        facebookSignIn(login, server.state.addFacebookUser(null, "Eva", "Sanz", "02/01/1995", "female"));
        assertEquals(login.getString(R.string.no_email_login_fb),
                ((TextView) waitForDialogView(R.id.details)).getText().toString());

        // a Facebook user with no account: the registration, filled from Facebook
        ServerState.FacebookUser luis = server.state.addFacebookUser("luis@correo.example", "Luis", "Pérez",
                "07/03/1990", "male");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        facebookSignIn(login, luis);
        waitForDialogView(R.id.btn_fb_register_accept).performClick();
        Intent form = nextStarted();
        assertEquals(FormularioPreregistroActivity.class.getName(), form.getComponent().getClassName());
        FormularioPreregistroActivity step1 = Robolectric.buildActivity(FormularioPreregistroActivity.class, form).setup().get();
        assertEquals(luis.email, ((EditText) step1.findViewById(R.id.txt_email)).getText().toString());
        step1.findViewById(R.id.btn_pregistrar).performClick();
        FormularioPreregistroActivitySTEP2 step2 = Robolectric.buildActivity(FormularioPreregistroActivitySTEP2.class,
                shadowOf(step1).getNextStartedActivity()).setup().get();
        assertEquals("Luis Pérez", ((EditText) step2.findViewById(R.id.txt_nombre)).getText().toString());
        // Graph's MM/DD/YYYY reaches the form as day/month/year
        assertEquals("03/07/1990", ((EditText) step2.findViewById(R.id.txt_fechanacimiento)).getText().toString());
        assertEquals("3", ((Spinner) step2.findViewById(R.id.spinner_day)).getSelectedItem());
        assertEquals("7", ((Spinner) step2.findViewById(R.id.spinner_month)).getSelectedItem());

        // a Facebook user whose e-mail has an account: logged in, at the home
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        facebookSignIn(login, server.state.addFacebookUser(user.email, "Ana", "García", "05/09/1988", "female"));
        assertEquals(SearchOffersActivity.class.getName(), loggedIn().getComponent().getClassName());
        assertTrue(prefs().getBoolean("IsLoggedIn", false));
        assertEquals(user.sessionKey, prefs().getString("sk", null));
    }

    /**
     * The Facebook button, and the result of Facebook's log-in dialog (which can't run here) as
     * Facebook's app hands it back: the token the stand-in issued to the user, with the permissions
     * asked for. The SDK's result classes are package-private.
     */
    private static void facebookSignIn(LoginActivity login, ServerState.FacebookUser fb) throws Exception {
        login.findViewById(R.id.btn_facebook).performClick();
        Intent toFacebook = shadowOf(login).getNextStartedActivity();
        Object request = toFacebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        java.lang.reflect.Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        com.facebook.AccessToken token = new com.facebook.AccessToken(fb.token, com.facebook.FacebookSdk.getApplicationId(),
                fb.id, (java.util.Set<String>) permissions.invoke(request), null,
                com.facebook.AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null);
        java.lang.reflect.Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), com.facebook.AccessToken.class);
        result.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result",
                (android.os.Parcelable) result.invoke(null, request, token));
        shadowOf(login).receiveResult(toFacebook, Activity.RESULT_OK, data);
    }

    /** The view of that id on the latest dialog, once one shows it. */
    static View waitForDialogView(final int id) throws InterruptedException {
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(id) != null;
            }
        });
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void registrationRules() throws Exception {
        FormularioPreregistroActivity step1 = Robolectric.buildActivity(FormularioPreregistroActivity.class).setup().get();
        ((EditText) step1.findViewById(R.id.txt_email)).setText("no-es-un-correo");
        ((EditText) step1.findViewById(R.id.txt_password)).setText("clave123");
        ((EditText) step1.findViewById(R.id.txt_password_confirm)).setText("clave124");
        step1.findViewById(R.id.btn_pregistrar).performClick();
        assertEquals(step1.getString(R.string.action_register_error_email),
                ((EditText) step1.findViewById(R.id.txt_email)).getError().toString());
        assertEquals(step1.getString(R.string.action_register_error_password_confirm),
                ((EditText) step1.findViewById(R.id.txt_password_confirm)).getError().toString());
        assertEquals(null, shadowOf(step1).getNextStartedActivity());

        // an account waiting for its SMS code: a wrong code is refused and it can't log in yet
        ServerState.Account luis = server.state.addAccount("luis@correo.example", "Luis", "clave123");
        luis.confirmed = false;
        ServerState.Pending sms = server.state.addPending(luis, "600111222", "34");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormularioConfirmaRegistroActivity.class)
                .putExtra("email", luis.email).putExtra("password", "clave123").putExtra("request_id", sms.requestId)
                .putExtra("telefono", "600111222").putExtra("telefono.cc", "34");
        FormularioConfirmaRegistroActivity confirm = Robolectric.buildActivity(FormularioConfirmaRegistroActivity.class, intent).setup().get();
        ((EditText) confirm.findViewById(R.id.fCR_txt_cod_activacion)).setText(sms.code.equals("111111") ? "222222" : "111111");
        confirm.findViewById(R.id.fCR_btn_aceptar).performClick();
        assertEquals("El código no es correcto", waitForDialog());
        assertTrue(!luis.confirmed);
        typeLogin(luis.email, "clave123");
        assertEquals("Confirma tu móvil con el código que te enviamos por SMS", waitForDialog());
    }

    @Test
    public void facebookRegistrationResultReturnsToTheLoginScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ApplicationManager app = (ApplicationManager) RuntimeEnvironment.getApplication();
        com.pellavo.paythunderexpress.model.RegisterModel model = new com.pellavo.paythunderexpress.model.RegisterModel();
        model.setFBregister(true);
        app.setRegisterModel(model);
        Intent intent = new Intent(app, ResultFormActivity.class).putExtra("email", user.email)
                .putExtra("telefono", "600111222").putExtra("telefono_cc", "34").putExtra("terminalId", user.terminalId);
        ResultFormActivity result = Robolectric.buildActivity(ResultFormActivity.class, intent).setup().get();
        ShadowDialog.reset();
        result.findViewById(R.id.btn_aceptar).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // the login screen got the result and is logging in with Facebook
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        assertEquals(login.getString(R.string.login_progress_signing_in),
                shadowOf((android.app.ProgressDialog) progress).getMessage().toString());
        assertTrue(!app.getRegisterModel().isFBregister());
    }
}
