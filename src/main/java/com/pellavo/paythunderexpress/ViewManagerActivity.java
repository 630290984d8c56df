/*
 * Routes ptview: URIs to in-app activities. It reads the pantalla and a query parameters, maps
 * pantalla to an activity class, starts that class with a as an extra, and finishes itself. Before
 * routing it sends a screen-view hit, named by the title extra, to the app tracker. It then
 * records the routing outcome as a numeric code that logResultCode writes to the log. The screen
 * is locked to portrait and marked FLAG_SECURE.
 */
package com.pellavo.paythunderexpress;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.paythunderexpress.util.AppUtils;

public class ViewManagerActivity extends AppCompatActivity {
    private static final String className = ViewManagerActivity.class.getName();
    private Context context;

    private ApplicationManager appManager;
    private String title;
    private String details;
    private RelativeLayout contentLayout;

    private SharedPreferences preferences = null;
    private String terminalId = null;
    private String email = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logMessage("####### ViewManager", " -IN- ");

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_view_manager);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle extras = getIntent().getExtras();
        this.context = this;

        // title and details fall back to "" both when extras are missing and when a key is absent,
        // so the tracker and the log calls never receive null.
        if (extras != null) {
            title = extras.getString("title", "");
            details = extras.getString("details", "");
        } else {
            title = "";
            details = "";
        }

        AppUtils.logMessage("###### TITLE", title);
        AppUtils.logMessage("###### DETAILS", details);

        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        terminalId = preferences.getString("terminal_id", "");
        email = preferences.getString("email", "");
        appManager = (ApplicationManager) getApplicationContext();

        contentLayout = (RelativeLayout) findViewById(R.id.content);

        // [START screen_view_hit]
        Tracker t = ((ApplicationManager) getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);

        // The title, which may be empty, names the screen hit; the hit is sent once per creation
        // of this activity.
        t.setScreenName(title);
        t.setTitle(title);
        t.send(new HitBuilders.AppViewBuilder().build());
        // [END screen_view_hit]

        int result = resolveIntentTarget();
        logResultCode(result);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private int resolveIntentTarget() {
        int result = 0;

        if (getIntent() == null) {
            result = 1;
        } else {

            Uri data = getIntent().getData();

            if (data != null) {
                String scheme = data.getScheme();
                if (scheme != null) {
                    if (scheme.equals("ptview")) {
                        // getQueryParameter returns null when the key is absent; only pantalla is
                        // required, and a may be null.
                        String activity_name = data.getQueryParameter("pantalla");
                        String extra_param = data.getQueryParameter("a");
                        if (activity_name != null) {
                            openActivity(activity_name, extra_param);
                            AppUtils.logMessage("#######goto_activity", activity_name);
                            result = 0;
                        } else {
                            AppUtils.logMessage("#######goto_activity", " -esquema inválido-");
                            result = 2;
                        }
                    } else {
                        result = 3;
                        Log.e("####scheme", "INCORRRECTO");
                    }
                } else {
                    result = 4;
                    Log.e("####scheme", "NULL");
                }
            } else {
                result = 5;
                Log.e("####data", "NULL");
            }
        }

        return result;
    }

    private void openActivity(String activity_name, String extra_param) {
        Intent intent  = null;

        try {


            Bundle bundle = new Bundle();
            Class<?> activityToCall = null;

            // A switch on a String compares with equals, so names are matched case-sensitively.
            switch (activity_name) {

                // This name maps to SettingsActivity with a fixed a value of "manage_mpin", and
                // any a from the URI is ignored.
                case "WUL4MPinViewController":
                    activityToCall = SettingsActivity.class;
                    bundle.putString("a", "manage_mpin");
                    break;

                default:
                    // Any other name is treated as a simple class name in this package. For
                    // example, pantalla=SearchOffersActivity loads
                    // com.pellavo.paythunderexpress.SearchOffersActivity by reflection. A name
                    // with no matching class leaves activityToCall null, and the failure is only
                    // logged.
                    String path = "com.pellavo.paythunderexpress." + activity_name;
                    AppUtils.logMessage("###PATH activity_name", path);
                    if (path != null) {
                        try {
                            Class clazz = Class.forName(path);
                            AppUtils.logMessage("###Clase recuperada por Reflection",clazz.getSimpleName());
                            activityToCall = clazz;
                            if (extra_param != null)
                                bundle.putString("a", extra_param);
                        } catch (ClassNotFoundException e) {
                            Log.e("Error", e.getMessage());
                        }
                    }
                    break;

            }

            if (activityToCall != null) {
                intent =  new Intent(this.context, activityToCall);
                if (bundle != null)
                    intent.putExtras(bundle);
                this.context.startActivity(intent);
                // This activity finishes only when a target was started; otherwise it stays open
                // on its own layout.
                this.finish();
            } else {
                Log.e("Error", " Class not found");
            }

        } catch (Throwable e) {
            Log.e("Error", e.getMessage());
        }

    }

    /**
     * Code 5 has no case of its own, so a missing data URI is logged as "Unknown".
     */
    private void logResultCode(int code) {
        switch (code) {
            case 0:
                AppUtils.logMessage("###PT Schema", "-OK-");
                break;
            case 1:
                AppUtils.logMessage("###PT Schema", "Error code [1]");
                break;
            case 2:
                AppUtils.logMessage("###PT Schema", "Error code [2]");
                break;
            case 3:
                AppUtils.logMessage("###PT Schema", "Error code [3]");
                break;
            case 4:
                AppUtils.logMessage("###PT Schema", "Error code [4]");
                break;
            default:
                AppUtils.logMessage("###PT Schema", "Error code [Unknown]");
                break;
        }
    }


}
