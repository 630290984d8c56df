package com.pellavo.paythunderexpress;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.AppServer;
import standin.ServerState;

/**
 * The start command (README): starts the stand-in server with a user and some offers, launches
 * the app from its launcher under Robolectric, prints what the home screen shows and writes a
 * screenshot to target/start-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppServer server = TestSupport.startServer();
        ServerState.Account user = server.state.addAccount("ana@correo.example", "Ana", "secreta");
        ServerState.Merchant cafe = server.state.addMerchant("Café Central", "Calle Mayor 1", 40.4168, -3.7038);
        ServerState.Merchant shop = server.state.addMerchant("Zapatería Sol", "Puerta del Sol 3", 40.4169, -3.7035);
        server.state.addOffer(cafe, "Dos cafés por uno", "1,50", "3,00", 0);
        server.state.addOffer(cafe, "Tostada gratis", "0,00", "2,00", 1);
        server.state.addOffer(shop, "Zapatillas -30%", "49,00", "70,00", 2);
        // A terminal of the café asks for a payment (mPIN 1234): the pay screen finds it.
        user.mpin = "1234";
        server.state.addPayOperation(user, cafe.name, "3,20", "111");
        TestSupport.logIn(user);
        TestSupport.placeDevice(40.4170, -3.7040);
        System.out.println("Servidor: " + server.getUrl() + "  usuario: " + user.email);

        Robolectric.buildActivity(MainActivity.class).setup();
        final Intent[] next = new Intent[1];
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        final SearchOffersActivity home = Robolectric.buildActivity(SearchOffersActivity.class, next[0])
                .setup().get();
        final RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler_view);
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0;
            }
        });

        View root = home.getWindow().getDecorView();
        System.out.println("Pantalla: " + home.getClass().getSimpleName());
        print(root);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/start-screen.png");
        FileOutputStream stream = new FileOutputStream(out);
        shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("Captura: " + out.getAbsolutePath());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
