package com.pellavo.paythunderexpress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.AppServer;
import standin.ServerState;

/** Job J28: my keys, and a key's sound downloaded from the server and played. */
@RunWith(RobolectricTestRunner.class)
public class KeysJobsTest {
    private AppServer server;
    private ServerState.Account user;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        user = server.state.addAccount("ana@correo.example", "Ana", "secreta");
        TestSupport.logIn(user);
    }

    @Test
    public void keyListPlaysTheKeysSoundFromTheServer() throws Exception {
        ServerState.Key key = new ServerState.Key();
        key.name = "Portal";
        key.code = "PORTAL7";
        user.keys.add(key);
        // The drawer as the server gives it to this user: the keys screen marks its item at index 12.
        for (String menu : new String[]{"Mi banco", "Mi seguro", "Mi club", "Ayuda"}) {
            server.state.addMenu(menu, "http://127.0.0.1/" + menu.length());
        }
        Intent open = TestSupport.fromHome(13);
        assertEquals(MyKeysActivity.class.getName(), open.getComponent().getClassName());
        MyKeysActivity screen = Robolectric.buildActivity(MyKeysActivity.class, open).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.list_llaves);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Portal", ((TextView) row.findViewById(R.id.nom_keys)).getText().toString());

        final File sound = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir
                + "/ultrasound/PORTAL7.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getPath()),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        row.performClick();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return !players.isEmpty();
            }
        });
        InputStream served = new URL(server.getUrl() + "/keyController/sound?code=PORTAL7").openStream();
        assertArrayEquals(served.readAllBytes(), Files.readAllBytes(sound.toPath()));
        served.close();
        assertEquals(DataSource.toDataSource(sound.getPath()), players.get(0).getDataSource());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
