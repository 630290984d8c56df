package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pellavo.paythunderexpress.services.ServicioAPDU;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import emv.tlv.data.model.TlvObject;
import standin.AppServer;
import standin.ServerState;

/** Operations entering the app: LoadingActivity (TPV link), the HCE service and the NFC linkage. */
@RunWith(RobolectricTestRunner.class)
public class OperationEntryJobsTest {
    private AppServer server;
    private ServerState.Account user;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        user = server.state.addAccount("ana@correo.example", "Ana", "secreta");
        TestSupport.logIn(user);
    }

    /** LoadingActivity as an entry opens it: the operation fetched, AceptarPago opened with it. */
    private Intent load(Intent entry) throws Exception {
        final LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, entry).setup().get();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return loading.isFinishing();
            }
        });
        return shadowOf(loading).getNextStartedActivity();
    }

    /** The one screen the system finds for a link. */
    static String onlyScreen(Intent link) {
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0);
        assertEquals(1, found.size());
        return found.get(0).activityInfo.name;
    }

    @Test
    public void hceReaderSelectsTheAppAndSendsTheOperation() throws Exception {
        ServerState.PayOperation op = server.state.addPayOperation(user, "Quiosco Norte", "3,20", "111");
        ServicioAPDU service = Robolectric.buildService(ServicioAPDU.class).create().get();

        // SELECT of the app's AID: the TLV with package, version and terminal.
        byte[] reply = service.processCommandApdu(ServicioAPDU.hexToBytes("00A4040005F12345678900"), null);
        List<TlvObject> fields = TlvObject.parse(reply).getChildren();
        assertEquals("com.pellavo.paythunderexpress", new String(fields.get(0).getValue()));
        assertEquals("262", new String(fields.get(1).getValue()));
        assertEquals(user.terminalId, new String(fields.get(2).getValue()));

        // The operation command: its id in hex after "01 00".
        service.processCommandApdu(ServicioAPDU.hexToBytes("0100" + String.format("%08X", Long.parseLong(op.id))), null);
        Intent loading = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals(5, loading.getIntExtra("operation", 0));
        assertEquals(op.id, loading.getStringExtra("op_id"));

        Intent accept = load(loading);
        assertEquals(AceptarPago.class.getName(), accept.getComponent().getClassName());
        assertEquals(op.id, accept.getStringExtra("idoperacion"));
        assertEquals("Quiosco Norte", accept.getStringExtra("comercio"));
        assertEquals("3,20", accept.getStringExtra("importe"));
        assertEquals("EUR", accept.getStringExtra("divisa"));
    }

    @Test
    public void tpvLinkLoadsTheTerminalsOperation() throws Exception {
        ServerState.PayOperation op = server.state.addPayOperation(user, "Bar Plaza", "8,00", "111");
        op.tpvId = "TPV42";
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pellavo://tpv?tpv=TPV42"));
        assertEquals(AceptarPagoTPV.class.getName(), onlyScreen(link));
        AceptarPagoTPV tpv = Robolectric.buildActivity(AceptarPagoTPV.class, link).setup().get();
        Intent loading = shadowOf(tpv).getNextStartedActivity();
        assertEquals(6, loading.getIntExtra("operation", 0));
        Intent accept = load(loading);
        assertEquals(op.id, accept.getStringExtra("idoperacion"));
    }

    @Test
    public void anOperationTheServerNoLongerHoldsIsReported() throws Exception {
        Intent entry = new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class);
        entry.putExtra("operation", 5);
        entry.putExtra("op_id", "4242");
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, entry).setup().get();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error)
                + "\nLa operación no existe o ya no está pendiente", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(loading.isFinishing());
        assertEquals(null, shadowOf(loading).getNextStartedActivity());
    }

    @Test
    public void napkinHolderLinkLinksItsTerminalOnce() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pellavo://link?t=SRV0042"));
        assertEquals(NFCLinkage.class.getName(), onlyScreen(link));
        final NFCLinkage first = Robolectric.buildActivity(NFCLinkage.class, link).setup().get();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return first.findViewById(R.id.iv_ok).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(first.getString(R.string.link_ok_wait_4_paidment),
                ((TextView) first.findViewById(R.id.message)).getText().toString());
        assertTrue(user.linkedTerminals.contains("SRV0042"));

        final NFCLinkage again = Robolectric.buildActivity(NFCLinkage.class, link).setup().get();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return again.findViewById(R.id.iv_error).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Este terminal ya está vinculado",
                ((TextView) again.findViewById(R.id.message)).getText().toString());
    }
}
