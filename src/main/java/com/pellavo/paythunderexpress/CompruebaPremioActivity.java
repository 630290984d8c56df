/*
 * Lets the user enter a prize code and find out whether it has won, and hosts the app's navigation
 * drawer. A code, either typed or passed in the launch extras under "c.code", is first looked up
 * in the local coupon table. Only a miss, with the network available, goes to the remote check,
 * and a winning answer from it is stored locally and then shown. A local hit and a fresh win both
 * open an accept dialog with id 1; accepting it opens ShowCoupon with the URL kept in couponUrl.
 * Drawer picks are recorded by selectSection and acted on only when the drawer finishes closing,
 * through navigateToSelectedSection.
 */
package com.pellavo.paythunderexpress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavo.mobile.sdk.ui.activity.ListProductPTActivityNEW;
import com.pellavo.paythunderexpress.BBDD.BDListaCupon;
import com.pellavo.paythunderexpress.dialog.AcceptDialog;
import com.pellavo.paythunderexpress.errorhandling.RetrofitErrorHandler;
import com.pellavo.paythunderexpress.interfaces.ApiEndpointInterface;
import com.pellavo.paythunderexpress.interfaces.DialogButtonListener;
import com.pellavo.paythunderexpress.model.Constantes;
import com.pellavo.paythunderexpress.model.Coupon;
import com.pellavo.paythunderexpress.model.responses.CheckAwardResponse;
import com.pellavo.paythunderexpress.onBoarding.OnBoardingTarjetasActivity;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.pellavo.paythunderexpress.util.DateUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Implements DialogButtonListener so AcceptDialog can report which dialog was accepted; only id 1
 * has an effect here.
 */
public class CompruebaPremioActivity extends AppCompatActivity implements DialogButtonListener {
    private Context context;
    private BDListaCupon couponDb;
    private Button checkButton;
    private EditText couponCodeInput;

    private Toolbar toolbar;

    private SharedPreferences preferences = null;
    private String email = null;
    private String terminalId = null;

    private TextView headerEmail;
    private TextView headerUsername;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private String homeTitle;
    private ActionBarDrawerToggle drawerToggle;
    private ProgressBar loadingBar;

    private final int noPosition = -1;
    private final int firstPosition = 0;
    private final int secondPosition = 1;

    /**
     * URL of the coupon last shown in a congratulations dialog. Either lookupCoupon or
     * saveAndShowAward sets it just before that dialog opens, and openCoupon reads it when the
     * dialog is accepted.
     */
    private String couponUrl = null;
    /**
     * Shown when a remote check starts. The success handler acts only while this dialog is still
     * showing, so a response that arrives after it was dismissed is ignored.
     */
    private ProgressDialog progressDialog = null;

    /*Menu Sections*/
    private String phone = null;
    /**
     * Menu index of this screen's own drawer item. Picking it sets nothing pending, and onResume
     * re-checks that item.
     */
    private final int homeSection = 7; //Default Section
    /**
     * Drawer choice waiting for the drawer to close. hasPendingSection is set only for non-home
     * positions and is cleared once navigateToSelectedSection consumes it.
     */
    private int currentSection = homeSection;
    private boolean hasPendingSection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the window secure, so Android blocks screenshots and hides its content in the
        // recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        context = this;
        // Missing keys come back as empty strings. They are then sent as-is in requests and shown
        // in the drawer header.
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        email = preferences.getString("email", "");
        terminalId = preferences.getString("terminal_id", "");
        phone = preferences.getString("telefono", "");

        setContentView(R.layout.activity_comprueba_premio);
        // Must run before the extras check below, because lookupCoupon reads couponCodeInput,
        // which is bound here.
        bindCheckButton();

        // Created before the extras lookup, which queries it.
        couponDb = new BDListaCupon(context);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String code = bundle.getString("c.code");

            // A code passed in by the launching intent is checked at once, with no empty-input
            // validation, as if the button had been tapped.
            if (code != null) {
                couponCodeInput.setText(code);
                lookupCoupon();
            }
        }

        /*Toolbar config*/
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();

        currentSection = homeSection;
        hasPendingSection = false;

        /*Drawer navigation*/
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (null != navigationView) {
            setupNavigationDrawer(navigationView);
            setupDrawerToggle();
        }

        homeTitle = getResources().getString(R.string.home_item);
        // Only on a fresh start. The home position sets the title and leaves nothing pending, so
        // no navigation happens.
        if (savedInstanceState == null) {
            selectSection(currentSection, homeTitle);
        }

        headerEmail = (TextView) findViewById(R.id.header_email);
        headerUsername = (TextView) findViewById(R.id.header_username);
        showHeaderInfo();

        loadingBar = (ProgressBar) findViewById(R.id.loading);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the loading indicator that drawer picks turn on before launching another screen,
        // once this screen is back in front.
        loadingBar.setVisibility(View.GONE);
        checkDefaultMenuItem(navigationView);
    }

    /**
     * Builds the remote check request: the user email under "u", the current time from
     * DateUtils.formatNow under "d", and the trimmed code under "tc". Device info is added, and
     * AppUtils wraps and signs the object for the "checkCode" operation with the stored terminal
     * id. The progress dialog opened first is what later lets the response handler run.
     */
    void checkCouponCode() {
        progressDialog = ProgressDialog.show(context, null, getString(R.string.checking_award));

        JSONObject contentRequestClient = new JSONObject();
        try {
            contentRequestClient.put("u", this.email);
            contentRequestClient.put("d", DateUtils.formatNow());
            contentRequestClient.put("tc", couponCodeInput.getText().toString().trim());
        } catch (Throwable t) {
        }
        AppUtils.addDeviceInfo(contentRequestClient, context);
        JSONObject requestClient = AppUtils.buildSignedRequest("checkCode", contentRequestClient, terminalId, context);
        sendCheckAwardRequest(requestClient);
    }

    /**
     * Metodo que establece conexion con el servicio que comprueba si un codigo introducido
     * es correcto.
     * @param requestClient
     */
    void sendCheckAwardRequest(JSONObject requestClient) {
        // Each call builds a fresh OkHttp client with 20-second connect and read timeouts, plus a
        // Retrofit adapter aimed at the ticket controller. The JSON is sent as UTF-8 bytes typed
        // application/json, and the answer arrives asynchronously in the callback below.
        OkHttpClient okHttpClient = new OkHttpClient();
        //Tiempo de espera para conectar
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);

        byte[] data = null;
        try {
            data = requestClient.toString().getBytes("UTF-8");
            TypedByteArray typedByteArray = new TypedByteArray("application/json", data);

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Constantes.URL_TICKET_CONTROLLER)
                    .setErrorHandler(new RetrofitErrorHandler(context))
                    .setClient(new OkClient(okHttpClient))
                    .build();

            ApiEndpointInterface apiService =
                    restAdapter.create(ApiEndpointInterface.class);

            apiService.createCheckAwardRequest(typedByteArray, new Callback<CheckAwardResponse>() {
                @Override
                public void success(CheckAwardResponse result, Response response) {
                    handleAwardResponse(result, response);
                    return;
                }

                // Decides by the tcr field: "1" is a win, any other non-null value is a non-win,
                // and null is an error described by ed. A win needs both tcr_url and tcr_desc;
                // when either is missing nothing happens, and when the network is gone only a
                // toast appears. Example: tcr "0" opens an info dialog with 0 and tcr "3" one with
                // 2, neither being the 1 that respButtonAccept reacts to.
                public void handleAwardResponse(CheckAwardResponse result, Response response) {
                    // Skips all UI work if the activity is finishing, since the callback can
                    // arrive after the user has left.
                    if (!isFinishing()) { // Check if Activity is alive (still on screen)
                        // The result is handled only if the dialog is still showing; if it was
                        // already gone, the result is dropped.
                        if (null != progressDialog && progressDialog.isShowing()) {
                            progressDialog.dismiss();

                            if (null != result.getTcr()) {
                                if (result.getTcr().equals("1"))  { //He ganado premio, send with getTcr_url to open the award
                                    if (result.getTcr_url() != null && result.getTcr_desc() != null) {
                                        if (AppUtils.isNetworkAvailable(context)) {
                                            // Reads the code from the field again at response
                                            // time; that value is what gets stored with the
                                            // coupon.
                                            String couponCode = couponCodeInput.getText().toString().trim();
                                            saveAndShowAward(result, couponCode);
                                        } else {
                                            AppUtils.showNoInternetToast(context);
                                        }
                                    }
                                } else { //No he ganado premio
                                    int kind;
                                    if (result.getTcr().equals("0")) {
                                        kind = 0;
                                    } else {
                                        kind = 2;
                                    }
                                    AcceptDialog.showAcceptDialog(context, CompruebaPremioActivity.this, kind,
                                            getString(R.string.info), result.getTcr_desc(), false);
                                }
                            } else {
                                int kind = -1;
                                AcceptDialog.showAcceptDialog(context, CompruebaPremioActivity.this, kind,
                                        getString(R.string.error), result.getEd(), false);
                            }
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Closes the progress dialog and shows Retrofit's error message in a long
                    // toast. No dialog opens, so couponUrl is left unchanged.
                    dismissProgress();
                    //handle error
                    Log.e("***FAILURE CANCEL: ", "" + error.toString());
                    Toast.makeText(getApplicationContext(),
                            "" + error.getMessage(),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            });

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // in practice; it still closes the dialog.
            Log.e("Exception", " " + e.getMessage());
            dismissProgress();
            return;
        }
    }

    @Override
    public void respButtonAccept(int idDialog) {
        // Id 1 is used by both congratulations dialogs, the one for a local hit and the one for a
        // fresh win; accepting either opens the coupon.
        switch (idDialog) {
            case 1:
                openCoupon();
                break;
            default:
                break;
        }
    }

    @Override
    public void respButtonCancel(int idDialog) {
        switch (idDialog) {
            default:
                break;
        }
    }

    @Override
    public void respOnCancelListener(int idDialog) {
        switch (idDialog) {
            default:
                break;
        }
    }

    private void bindCheckButton() {
        checkButton = (Button) findViewById(R.id.btn_comprobar);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or whitespace-only input is rejected with an error on the field, and no
                // lookup runs.
                boolean valid = validateCodeInput();

                if (valid) {
                    lookupCoupon();
                }
            }
        });

        // Bound after the listener that reads it, which is fine because the listener runs only on
        // a later click.
        couponCodeInput = (EditText) findViewById(R.id.txt_cod_activacion);
    }

    private boolean validateCodeInput() {
        /*Validate coupon code*/
        if (couponCodeInput.getText().toString().trim().length() > 0) {
            return true;
        } else {
            couponCodeInput.setError(getString(R.string.error_code_typed));
            return false;
        }
    }

    /**
     * Matches the trimmed code against the local coupon table first. A stored coupon is shown at
     * once from its saved URL and description, without contacting the server. On a miss the remote
     * check runs only if the network is available; otherwise a no-internet toast appears.
     */
    private void lookupCoupon() {
        Coupon coupon = couponDb.getCouponByCode(couponCodeInput.getText()
                .toString().trim());
        if (null == coupon) {
            if (AppUtils.isNetworkAvailable(context)) {
                checkCouponCode();
            } else {
                AppUtils.showNoInternetToast(context);
            }
        } else {
            couponUrl = coupon.getUrl();
            AcceptDialog.showAcceptDialog(context, this, 1,
                    getString(R.string.txt_congratulations), coupon.getDescription(), false);
        }
    }

    /**
     * Builds a Coupon from the award fields plus the code the user typed and saves it, so a later
     * lookup of the same code hits the local table. The row id returned by saveCoupon is stored on
     * the object, and couponUrl is set from tcr_url before the dialog opens.
     */
    private void saveAndShowAward(CheckAwardResponse awardResult, String code) {
        Coupon coupon = new Coupon(awardResult.getCom(), awardResult.getTitle(), awardResult.getImage(),
                awardResult.getTcr_url(), awardResult.getTcr_desc(), awardResult.getCad(),
                awardResult.getAddress(), awardResult.getTelefono(), code);

        long dbId = couponDb.saveCoupon(coupon);
        coupon.setId(dbId);

        couponUrl = awardResult.getTcr_url();
        AcceptDialog.showAcceptDialog(context, this, 1,
                getString(R.string.txt_congratulations), coupon.getDescription(), false);
    }

    /**
     * Passes couponUrl to ShowCoupon under the "url" extra and finishes this screen.
     */
    private void openCoupon() {
        Intent newIntent = new Intent(context, ShowCoupon.class);

        Bundle bundle = new Bundle();
        bundle.putString("url", couponUrl);

        newIntent.putExtras(bundle);

        finish();
        startActivity(newIntent);
    }

    private void dismissProgress() {
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /*Methods to open offers*/
    private void openSearchOffers() {
        Intent newIntent = new Intent(context, SearchOffersActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(newIntent);
        finish();
    }

    /**
     * Toolbar Methods
     */
    private void setupToolbar() {
        toolbar.setTitle(R.string.title_activity_comprueba_premio);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        setSupportActionBar(toolbar);
    }

    private void showHeaderInfo() {
        headerEmail.setText(email);
        headerUsername.setText(phone);
    }

    private void setupNavigationDrawer(final NavigationView navView) {
        /*Extraer los items del menu*/
        navView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        menuItem.setChecked(true);

                        // Finds the tapped item's position by comparing its title with every menu
                        // title. With duplicate titles the last matching index wins, and no match
                        // leaves noPosition (-1), so nothing is selected. Example: a tap on index
                        // 5 shows the loading bar and records 5; a tap on index 7, the home item,
                        // records it without the loading bar.
                        String title = menuItem.getTitle().toString();
                        int position = noPosition;

                        for (int i = 0; i < navView.getMenu().size(); i++) {
                            if (navView.getMenu().getItem(i).getTitle().equals(title)) {
                                position = i;
                            }
                        }

                        if (position != homeSection) {
                            if (position > noPosition) {
                                loadingBar.setVisibility(View.VISIBLE);
                            }
                        }

                        if (position > noPosition) {
                            selectSection(position, title);
                        }
                        return true;
                    }
                }
        );
    }

    /**
     * Ties the toolbar's menu icon to the drawer. Navigation is deferred to onDrawerClosed, so the
     * new screen starts only once the drawer has finished closing, using whatever selectSection
     * recorded.
     */
    private void setupDrawerToggle() {
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.drawer_open,
                R.string.drawer_close
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                navigateToSelectedSection();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Does nothing unless a non-home pick is pending. It clears the flag first, so a later close
     * of the drawer does not launch the same screen again. Positions without a case, home
     * included, fall to default.
     */
    private void navigateToSelectedSection() {
        if (hasPendingSection) {
            hasPendingSection = false;
            switch (currentSection) {
                case 0: //Ofertas cercanas
                    // Unlike the other cases, this one also finishes the current screen.
                    openSearchOffers();
                    break;
                case 1: //Pagar
                    if (AppUtils.isNetworkAvailable(context)) {
                        Intent payIntent = new Intent(context, PagarActivityNEW.class);
                        context.startActivity(payIntent);
                    } else {
                        AppUtils.showNoInternetToOperateToast(context);
                    }
                    break;
                case 2: //Mis tarjetas
                    if (!AppUtils.isNetworkAvailable(context)) {
                        AppUtils.showNoInternetAdviceToast(context);
                    } else {
                        // Cards onboarding is skipped unless the stored flag is explicitly false;
                        // a missing key counts as true.
                        boolean skipOnboarding = preferences.getBoolean("skip_onboarding_cards", true);
                        if (skipOnboarding) {
                            Intent myCardsIntent = new Intent(context, ListaTarjetasActivityFINAL.class);
                            context.startActivity(myCardsIntent);
                        } else {
                            Intent myCardsIntent = new Intent(context, OnBoardingTarjetasActivity.class);
                            context.startActivity(myCardsIntent);
                        }
                    }
                    break;
                case 3:
                    Intent addCardIntent = new Intent(context, ListProductPTActivityNEW.class);
                    context.startActivity(addCardIntent);
                    break;
                case 4:
                    Intent intent = new Intent(context, SearchOffersActivity.class);
                    context.startActivity(intent);
                    break;
                case 5: //Mis operaciones
                    Intent operationsIntent = new Intent(context, MyOperationsActivity.class);
                    context.startActivity(operationsIntent);
                    break;
                case 6:
                    Intent i3 = new Intent(context, VerComerciosActivityNEW.class);
                    i3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i3);
                    break;
                case 8: //Configuración
                    startActivity(new Intent(context, SettingsActivity.class));
                    break;
                case 13:
                    loadingBar.setVisibility(View.VISIBLE);
                    Intent myMoneys = new Intent(context, MyKeysActivity.class);
                    context.startActivity(myMoneys);
                    break;
                default:
                    break;
            }
        }
    }

    private void checkDefaultMenuItem(NavigationView navView) {
        // Reads index 7 directly, so the menu must have at least eight items.
        navView.getMenu().getItem(homeSection).setChecked(true);
    }

    /**
     * closeDrawers only starts the close, and onDrawerClosed runs afterwards, once currentSection
     * and hasPendingSection below are set. When the drawer is already closed, as in onCreate, no
     * close callback follows.
     */
    private void selectSection(int position, String title) {
        drawerLayout.closeDrawers();
        setTitle(title);
        currentSection = position;
        if (currentSection != homeSection) {
            hasPendingSection = true;
        }
    }
}
