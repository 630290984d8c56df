package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pellavo.mobile.sdk.audio.Crc12;
import com.pellavo.mobile.sdk.audio.SoundSupport;
import com.pellavo.paythunderexpress.model.AdminURL;
import com.pellavo.paythunderexpress.receivers.IncomingCall;
import com.pellavo.paythunderexpress.services.ListeningService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.AppServer;
import standin.ServerState;

/** The listening screen, ListeningService acting on what it hears, IncomingCall. */
@RunWith(RobolectricTestRunner.class)
public class ListeningJobsTest {
    static final String OP0 = "000000010000000000000000000000000000000011100110";
    static final String WUL4 = "001000000111011101110101011011000011010001011111";

    private AppServer server;
    private ServerState.Account user;
    private Application app;
    private ServiceController<ListeningService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer();
        TestSupport.clearRealm();
        user = server.state.addAccount("ana@correo.example", "Ana", "secreta");
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        ShadowAudioRecord.clearSource();
    }

    /** What the system reports as running (Robolectric's ActivityManager lists what it is told). */
    private void running(boolean listening) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<ActivityManager.RunningServiceInfo>();
        if (listening) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, ListeningService.class);
            list.add(info);
        }
        shadowOf(am).setServices(list);
    }

    /** The screen as the home screen leaves it: the drawer's menus (the server's two) loaded just now. */
    private UltrasoundActivity openScreen() {
        return openScreen(null);
    }

    private UltrasoundActivity openScreen(String menuImage) {
        ApplicationManager manager = (ApplicationManager) app;
        ArrayList<AdminURL> serverMenus = new ArrayList<AdminURL>();
        for (int i = 0; i < 2; i++) {
            serverMenus.add(new AdminURL("Menú " + i, "Menu " + i, "", "", "http://127.0.0.1/m" + i, menuImage));
        }
        manager.loadAdminUrls(serverMenus, app);
        manager.setSyncDate(new Date());
        UltrasoundActivity screen = Robolectric.buildActivity(UltrasoundActivity.class).setup().get();
        while (shadowOf(app).getNextStartedService() != null) {
            // the services the screen's base starts on its own
        }
        return screen;
    }

    /** The drawer, with server menus that have no image, opens the picked screen once. */
    @Test
    public void theDrawerOpensThePickedScreenOnce() {
        UltrasoundActivity screen = openScreen("");
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.navigationmenu);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            if (((AdminURL) list.getExpandableListAdapter().getGroup(i)).getGo_to() == 11) {
                list.performItemClick(null, i, 0);
            }
        }
        assertEquals(FavoritoActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        drawer.closeDrawer(GravityCompat.START, false);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void radioAndTvButtonsStartAndStopTheListeningService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        UltrasoundActivity screen = openScreen();
        TextView radioText = (TextView) screen.findViewById(R.id.txt_radio);

        screen.findViewById(R.id.btn_radio).performClick();
        Intent started = shadowOf(screen).getNextStartedService();
        assertEquals(ListeningService.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("medio", -1));
        assertEquals(screen.getString(R.string.escuchando), radioText.getText().toString());

        // TV while radio listens: the service restarts on TV
        running(true);
        screen.findViewById(R.id.btn_tv_otros).performClick();
        assertEquals(ListeningService.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(screen).getNextStartedService().getIntExtra("medio", -1));
        assertEquals(screen.getString(R.string.click_radio), radioText.getText().toString());

        // TV again: it stops and stays off
        screen.findViewById(R.id.btn_tv_otros).performClick();
        assertEquals(ListeningService.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(screen).getNextStartedService());
    }

    @Test
    public void withoutTheMicrophonePermissionTheButtonOnlyAsksForIt() throws Exception {
        UltrasoundActivity screen = openScreen();
        screen.findViewById(R.id.btn_radio).performClick();
        assertNull(shadowOf(screen).getNextStartedService());
        assertEquals(102, shadowOf(screen).getLastRequestedPermission().requestCode);
    }

    private void hearWithService(String frame) {
        SoundSupport.hear(SoundSupport.emit(frame));
        Intent start = new Intent(app, ListeningService.class).putExtra("medio", 1);
        service = Robolectric.buildService(ListeningService.class, start).create().startCommand(0, 1);
    }

    private Intent waitForActivity() throws InterruptedException {
        final Intent[] next = new Intent[1];
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    @Test
    public void discoveryFrameOpensThePaymentScreenForALoggedInUser() throws Exception {
        TestSupport.logIn(user);
        hearWithService(OP0);
        assertEquals(PagarActivityNEW.class.getName(), waitForActivity().getComponent().getClassName());
    }

    @Test
    public void discoveryFrameAsksAGuestToLogIn() throws Exception {
        hearWithService(OP0);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(app.getString(R.string.login_required), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wul4TextFrameOpensTheTestOffer() throws Exception {
        hearWithService(WUL4);
        Intent offer = waitForActivity();
        assertEquals(ShowOffer.class.getName(), offer.getComponent().getClassName());
        assertEquals("https://service.example/api/ofertas/ver/58375228", offer.getStringExtra("url"));
    }

    @Test
    public void productFrameNotifiesTheMerchantsOffer() throws Exception {
        ServerState.Merchant shop = server.state.addMerchant("Zapatería Sol", "Calle Sol 3", 40.41, -3.70);
        ServerState.Offer offer = server.state.addOffer(shop, "Zapatillas -20%", "40,00", "50,00", 0);
        String data = "01000001" + bits(shop.id) + bits(offer.id);
        hearWithService(data + Crc12.compute(data));
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return notifications.size() == 1;
            }
        });
        assertEquals("Zapatillas -20%", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    private static String bits(long value) {
        String b = Long.toBinaryString(value);
        return "0000000000000000".substring(b.length()) + b;
    }

    @Test
    public void aFrameWithABadCrcIsIgnored() throws Exception {
        TestSupport.logIn(user);
        // one data bit flipped: the CRC no longer matches
        hearWithService("1" + OP0.substring(1));
        Thread.sleep(3000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aRingingPhoneStopsTheListeningService() throws Exception {
        running(true);
        new IncomingCall().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "600000000");
        assertEquals(ListeningService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
