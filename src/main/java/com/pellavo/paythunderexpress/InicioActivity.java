/*
 * Acts as a launch gate: each time the screen resumes it checks the runtime permissions, and only
 * when every one is granted does init run. init checks Google Play Services and then picks the
 * next screen. If a registration id is stored and the stored app version matches the installed
 * versionCode, routing goes to the session manager; any other case opens SearchOffersActivity, and
 * this activity finishes after routing. The static context and preferences are assigned in
 * onCreate, so init, notifyRegID and the Retrofit callback depend on onCreate having run first.
 * notifyRegID builds an encrypted, signed request from stored preferences and posts it through
 * sendToAPIUpdateRegID.
 */
package com.pellavo.paythunderexpress;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pellavo.paythunderexpress.dialog.MessageDialog;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.DialogButtonListener;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.responses.SimpleResponse;
import com.pellavo.paythunderexpress.helper.NavigationHelper;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.CryptoUtils;
import com.squareup.okhttp.OkHttpClient;

import pub.devrel.easypermissions.EasyPermissions;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * MessageDialog reports button presses back through the respButton* methods with the dialog id,
 * and EasyPermissions delivers permission results through the PermissionCallbacks methods.
 */
public class InicioActivity extends AppCompatActivity implements DialogButtonListener, EasyPermissions.PermissionCallbacks {
    public final String TAG=InicioActivity.class.getName();

    /**
     * These dialog ids are passed to MessageDialog and matched in the respButtonAccept,
     * respButtonCancel and respOnCancelListener switches.
     */
    private final int DIALOGO_GOOGLE=1;
    private final int DIALOGO_NO_DEFAULT_CARD=2;
    private final int DIALOGO_NO_GOOGLE_SERVICES=3;

    private final int ALTA_GOOGLE_INICIAL =100;
    private final int RE_REGISTRO_GOOGLE =200;
    private final int CHECK_REGISTRO_GOOGLE =300;

    private int opActual=ALTA_GOOGLE_INICIAL;

    /**
     * Read once in onCreate; a null value sends init straight to SearchOffersActivity.
     */
    private String registrationId =null;

    /**
     * Static fields reassigned by every onCreate, so they hold the most recently created
     * instance's context and preferences.
     */
    private static Context context;
    private static SharedPreferences preferences=null;
    private ApplicationManager appManager = null;

    private SharedPreferences.Editor prefEditor=null;

    /**
     * init runs only when all five of these are granted together.
     */
    private String[] permissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.GET_ACCOUNTS
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setting FLAG_SECURE before the window shows keeps its contents out of screenshots and
        // non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        context=this;
        // The framework action bar is null when the theme does not supply one, hence the guard.
        if(getActionBar() != null){
            getActionBar().setDisplayHomeAsUpEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(false);
        }
        // The cast throws ClassCastException unless the application object is an
        // ApplicationManager.
        appManager = (ApplicationManager)getApplicationContext();
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        prefEditor = preferences.edit();
        // Not reread in onResume, so a registration id stored while this screen is paused is not
        // seen until the activity is recreated.
        registrationId =preferences.getString("registration_id", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a permission revoked in system settings triggers a new request
        // on return. Request code 101 is ignored by both result callbacks.
        if (EasyPermissions.hasPermissions(this, permissions)){
            AppUtils.logMessage(null, " -hasPermissions-");
            init();
        } else {

            AppUtils.logMessage(null, " -requestPermissions-");
            EasyPermissions.requestPermissions(this,getString(R.string.request_permits_again), 101, permissions);
        }
    }

    /**
     * Example: with a stored id, a stored "versionapp" of 12 and an installed versionCode of 12,
     * routing goes to routeByLoginState; with a stored 11 it goes to SearchOffersActivity. A
     * missing "versionapp" reads as -1 and takes the mismatch branch.
     */
    public void init(){
        if (!checkPlayServices()) {
            // checkPlayServices may already have shown Google's error dialog or called finish, but
            // this dialog is shown in either case. Its accept button opens the store page and
            // cancel finishes the activity.
            MessageDialog.showCustomMessageDialog(context,this, DIALOGO_NO_GOOGLE_SERVICES, getString(R.string.error), getString(R.string.necesita_play_services), false, getString(R.string.instalar_services), getString(R.string.action_cancel));
            Log.e(TAG, "No play services installed!!");
        }else {
            if (registrationId != null) {
                if(preferences.getInt("versionapp", -1)==getAppVersion(context)){
                    AppUtils.logMessage("####Inicio", " - registeredVersion == currentVersion -");
                    appManager.getSessionManager().routeByLoginState();
                    // finish after startActivity keeps this gate screen off the back stack.
                    finish();
                } else {
                    AppUtils.logMessage("####Inicio", " - registeredVersion <> currentVersion -");
                    startActivity(new Intent(context, SearchOffersActivity.class));
                    finish();
                }
            }else{
                AppUtils.logMessage("####Inicio", " - registrationId != null -");
                startActivity(new Intent(context, SearchOffersActivity.class));
                finish();
            }
        }
    }

    /**
     * Does nothing, without any message, unless "registration_id", "terminal_id" and "sk" are all
     * stored. The body is {"t": terminal, "ter": encrypt(sk, {"regid": id})} plus device info, and
     * any exception while building it is swallowed, so nothing is sent.
     */
    public void notifyRegID(){
        if (AppUtils.isNetworkAvailable(context)) {
            String registration_id = preferences.getString("registration_id", null);
            String terminalInfo = preferences.getString("terminal_id", null);
            String sk = preferences.getString("sk", null);
            if (registration_id != null && terminalInfo != null && sk != null){
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("t", terminalInfo);
                    JSONObject jsonObjectParams = new JSONObject();
                    jsonObjectParams.put("regid", registration_id);
                    // Only the regid object is encrypted, with the stored key sk. The terminal id
                    // travels in clear under "t".
                    jsonObject.put("ter", CryptoUtils.encrypt(sk, jsonObjectParams.toString()));
                    AppUtils.addDeviceInfo(jsonObject, context);
                    // The envelope returned by buildSignedRequest for operation "update.regid" is
                    // what gets posted.
                    sendToAPIUpdateRegID(AppUtils.buildSignedRequest("update.regid", jsonObject, terminalInfo, context));
                } catch (Throwable e) {
                }
            }
        }else{
            AppUtils.showNoInternetToast(context);
        }
    }

    /**
     * Operacion UpdateRegID para API REST
     * Llamada a controlador API REST para actualizar el regid del cliente
     * @param jsonObject JSON Object de la petición
     */
    void sendToAPIUpdateRegID(JSONObject jsonObject){
        // A new client is created for each call; a server slower than 20 seconds to connect or to
        // answer ends in failure().
        OkHttpClient o = new OkHttpClient();
        o.setReadTimeout(20L, TimeUnit.SECONDS);
        o.setConnectTimeout(20L, TimeUnit.SECONDS);
        try {
            String mime = "application/json";
            // UTF-8 is a charset every Java platform must support, so the catch below does not
            // trigger for this name.
            TypedByteArray typedByteArray = new TypedByteArray(mime, jsonObject.toString().getBytes("UTF-8"));
            // The adapter is rebuilt on every call; RetrofitErrorHandler, built with the current
            // context, handles transport and HTTP errors.
            ApiEndpointInterface apiService = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_CLIENTE_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(o))
                    .build()
                    .create(ApiEndpointInterface.class);

            // The Callback is untyped, so success casts the body to SimpleResponse. Retrofit 1
            // runs callbacks on the Android main thread, which lets them show Toasts directly.
            apiService.createUpdateRegIDRequest(typedByteArray, new Callback() {
                @Override
                public void success(Object response, Response response2) {
                    handleResponse((SimpleResponse)response, response2);
                }

                // Outcomes: a null response or null r does nothing; r "OK" with ec 0 does nothing;
                // "OK" with ec 69 runs the "logout" action; "OK" with any other ec shows ed; any r
                // other than "OK" shows ed.
                public void handleResponse(SimpleResponse response, Response response2) {
                    if (response != null) {
                        if (response.getR() != null) {
                            if (response.getR().equals("OK")) {
                                if (response.getEc() != 0) {
                                    if (response.getEc() == 69) {
                                        AppUtils.logMessage("####InicioActivity", " Solicito LOGOUT");
                                        NavigationHelper.runAction("logout", context);
                                    } else {
                                        Toast.makeText(context, response.getEd(), Toast.LENGTH_LONG).show();
                                    }
                                }

                            } else {
                                Toast.makeText(context, response.getEd(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Shows the RetrofitError message in a long toast, after RetrofitErrorHandler
                    // has processed it.
                    Toast.makeText(context, "Error: \n" + error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });

        } catch (UnsupportedEncodingException e) {
            Log.e("Exception", " " + e.getMessage());
        }
    }

    @Override
    public void respButtonAccept(int id) {
        switch (id){
            case DIALOGO_NO_GOOGLE_SERVICES:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                break;
        }
    }

    @Override
    public void respButtonCancel(int id) {
        switch (id){
            case DIALOGO_NO_DEFAULT_CARD:
                break;
            case DIALOGO_GOOGLE:
                finish();
                break;
            case DIALOGO_NO_GOOGLE_SERVICES:
                finish();
                break;
        }
    }

    @Override
    public void respOnCancelListener(int id) {
        switch (id) {
            case DIALOGO_GOOGLE:
                finish();
                break;

            case DIALOGO_NO_GOOGLE_SERVICES:
                finish();
                break;
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // A resolvable error shows Google's own dialog, using the result code as the request code.
        // Any failure returns false, so init still shows its own dialog afterwards.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, resultCode).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Reads versionCode from the PackageManager for this app's own package; the checked exception
     * is rethrown unchecked.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Dismisses the dialog only if it is showing and its owning activity is neither finishing nor
     * destroyed. isDestroyed exists only from API 17, so older devices check isFinishing alone.
     * The base context is unwrapped to reach the owning activity, and an IllegalArgumentException
     * from a detached window is logged and dropped.
     */
    public void hideProgress(ProgressDialog progressDialog){
        if(progressDialog!=null) {
            if (progressDialog.isShowing()) {
                Context context = ((ContextWrapper) progressDialog.getContext()).getBaseContext();
                try {
                    if (context instanceof Activity) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                                progressDialog.dismiss();
                            }
                        } else {
                            if (!((Activity) context).isFinishing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }else{
                        progressDialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {
                    Log.e("Close progress dialog", "");
                }
            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        AppUtils.logMessage(null, "- onPermissionsGranted -");
        init();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        AppUtils.logMessage(null, "- onPermissionsDenied -");
        // The full set is checked again. If anything is still missing, a toast is shown, and the
        // request repeats on the next onResume.
        if (EasyPermissions.hasPermissions(this, permissions)){
            AppUtils.logMessage(null, " -hasPermissions-");
            init();
        } else {
            AppUtils.logMessage(null, " -requestPermissions-");
            Toast.makeText(context, getString(R.string.all_permits_are_required), Toast.LENGTH_LONG).show();
        }
    }
}
