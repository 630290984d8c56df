/*
 * Lists the coupons stored in BDListaCupon in a ListView through CouponAdapter, inside a
 * navigation drawer screen. A single coupons list is shared by the database and the adapter:
 * getAll refills it and notifyDataSetChanged redraws it. Tapping a coupon opens ShowCoupon with
 * its url and closes this screen, and onItemClick deletes the coupon behind the clicked view. A
 * drawer pick only records a section index in navigateTo; the matching activity is launched later,
 * in onDrawerClosed, through handleSelectedSection.
 */
package com.pellavo.paythunderexpress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellavo.mobile.sdk.ui.activity.ListProductPTActivityNEW;
import com.pellavo.paythunderexpress.BBDD.BDListaCupon;
import com.pellavo.paythunderexpress.adapter.CouponAdapter;
import com.pellavo.paythunderexpress.dialog.ViewConfirmDialog;
import com.pellavo.paythunderexpress.interfaces.IndexChangeListener;
import com.pellavo.paythunderexpress.interfaces.ItemActionListener;
import com.pellavo.paythunderexpress.model.Coupon;
import com.pellavo.paythunderexpress.onBoarding.OnBoardingTarjetasActivity;
import com.pellavo.paythunderexpress.util.AppUtils;

import java.util.ArrayList;

/**
 * Both listener interfaces are implemented here, and setupListView hands this activity to
 * CouponAdapter.
 */
public class ListaCupones extends AppCompatActivity implements IndexChangeListener, ItemActionListener {
    public final String logTag = ListaCupones.class.getName();

    private ProgressDialog progressDialog = null;

    /**Referencia a la actividad en ejecución */
    private Context context = null;
    private ProgressDialog dialog=null;

    /** Referencia a la aplicación */
    private ApplicationManager app = null;

    private ListView listView;
    private BDListaCupon database;
    /**
     * The same instance is given to the adapter and passed to database.getAll, so it must be
     * refilled in place rather than replaced.
     */
    private ArrayList<Coupon> coupons;

    private CouponAdapter adapter;

    private Toolbar toolbar;
    private NavigationView navigationView;
    /**
     * Set by navigateTo for any section other than home, and consumed by handleSelectedSection.
     */
    private boolean hasSelection;
    private String title;
    private DrawerLayout drawerLayout;
    private final int initialSection = 0;
    private ActionBarDrawerToggle toggle;

    private SharedPreferences prefs = null;

    private ProgressBar progressBar;
    private TextView headerEmail;
    private TextView headerUsername;
    private String phone = null;
    private String email = null;
    /**
     * Menu index of this screen's own drawer item. Picking it launches nothing, and onResume
     * checks it again.
     */
    private final int homeSection=5;
    private int selectedSection=homeSection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the coupon list is never captured in screenshots.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);

        // Establecemos la referencia a la actividad actual
        context = this;

        setContentView(R.layout.activity_lista_cupones);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        app = (ApplicationManager) getApplicationContext();
        database = new BDListaCupon(context);
        coupons = new ArrayList<Coupon>();
        // Loaded before setupListView so the adapter starts with the stored coupons.
        database.getAll(coupons);

        setupListView();

        prefs=getSharedPreferences("preferences", MODE_PRIVATE);
        // Missing values default to empty strings, which leaves the drawer header blank.
        phone = prefs.getString("telefono", "");
        email = prefs.getString("email", "");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();

        hasSelection=false;
        // On a fresh start navigateTo(homeSection) only sets the title and leaves hasSelection
        // false, so nothing is launched.
        selectedSection=homeSection;
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        if (navigationView != null) {
            setupNavigationListener(navigationView);
            setupDrawerToggle();
        }

        title = getResources().getString(R.string.home_item);

        // On recreation from saved state this is skipped and the title is not set here.
        if (savedInstanceState == null) {
            navigateTo(selectedSection, title);
        }

        View headerView = navigationView.inflateHeaderView(R.layout.nav_header);
        headerEmail = (TextView)headerView.findViewById(R.id.header_email);
        headerUsername = (TextView)headerView.findViewById(R.id.header_username);
        setupHeader();
        progressBar=(ProgressBar)findViewById(R.id.loading);

        // The screen name is the activity title, which on a fresh start is the home label set by
        // navigateTo.
        Tracker t = ((ApplicationManager) getApplicationContext()).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        t.setScreenName(getTitle().toString());
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is reloaded from the database, so coupons saved while away are shown. A
        // non-empty list is refreshed and the adapter notified.
        database.getAll(coupons);
        // An empty list only shows a toast.
        if(coupons.size()==0){
            Toast.makeText(this,getString(R.string.no_coupons_found),Toast.LENGTH_LONG).show();
        }else{
            database.getAll(coupons);
            adapter.notifyDataSetChanged();
        }

        // Hides the spinner that a drawer pick may have shown before leaving this screen.
        progressBar.setVisibility(View.GONE);
        selectHomeItem(navigationView);
    }

    /**
     * Inicialización de la lista de cupones
     */
    private void setupListView(){
        listView =(ListView)findViewById(R.id.lv_coupons_list);
        adapter = new CouponAdapter(this, coupons, this);
        listView.setAdapter(adapter);
    }

    /**
     * The View parameter gives the signature that XML onClick handlers use. The view is handed to
     * the confirm dialog with id 0.
     */
    public void removeCoupon(View v) {
        ViewConfirmDialog.showViewConfirmDialog(context, this, 0, getString(R.string.delete_coupon), getString(R.string.confirm_delete_coupon), v, true);
    }

    /**
     * Abre el cupón seleccionado del listado y cierra esta pantalla
     */
    @Override
    public void onIndexChanged(int index){
        // index is a position in coupons. finish runs before startActivity, so back from
        // ShowCoupon does not return here.
        Coupon coupon=coupons.get(index);
        Intent intent = new Intent(context, ShowCoupon.class);
        Bundle b = new Bundle();
        b.putString("url", coupon.getUrl());
        intent.putExtras(b);
        finish();
        startActivity(intent);
    }

    private void goToSearchOffers(){
        Intent intent = new Intent(context, SearchOffersActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        finish();
    }

    private void setupToolbar() {
        // setSupportActionBar comes after the toolbar is configured; the drawer toggle created
        // later attaches to this same toolbar.
        toolbar.setTitle(R.string.title_activity_lista_cupones);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        setSupportActionBar(toolbar);
    }

    private void setupHeader(){
        headerEmail.setText(email);
        headerUsername.setText(phone);
    }

    private void setupNavigationListener(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // The picked item is mapped to its menu index by comparing titles. A later
                        // duplicate title wins, and -1 means no match. Example: picking the second
                        // item gives 1, which shows the spinner and calls navigateTo(1, label).
                        menuItem.setChecked(true);
                        String label=menuItem.getTitle().toString();
                        int selectedOption=-1;
                        for(int i=0;i<navigationView.getMenu().size();i++){
                            if(navigationView.getMenu().getItem(i).getTitle().equals(label)){
                                selectedOption=i;
                            }
                        }
                        if(selectedOption!=homeSection){
                            if(selectedOption>-1){
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        }

                        if(selectedOption>-1) {
                            navigateTo(selectedOption, label);
                        }
                        return true;
                    }
                });
    }

    private void setupDrawerToggle() {
        // Navigation happens in onDrawerClosed, so the next screen opens only after the drawer has
        // finished closing.
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                handleSelectedSection();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // setDrawerListener replaces any listener set earlier, so the toggle is the only one.
        drawerLayout.setDrawerListener(toggle);
    }

    /**
     * hasSelection is reset once the picked section is handled, so a later drawer close with no
     * new pick launches nothing. Home (5), and positions with no case, launch nothing.
     */
    private void handleSelectedSection(){
        if (hasSelection) {
            hasSelection = false;
            // Cases are menu indexes. Example: 1 opens payment only with network; 2 needs network,
            // then opens the card list or its onboarding; 13 shows the spinner that onResume hides
            // again. Indexes without a case launch nothing.
            switch (selectedSection) {
                case 0:
                    goToSearchOffers();
                    break;
                case 1:
                    if(AppUtils.isNetworkAvailable(context)){
                        Intent pay = new Intent(context, PagarActivityNEW.class);
                        context.startActivity(pay);
                    }else {
                        AppUtils.showNoInternetToOperateToast(context);
                    }
                    break;
                case 2:
                    if (!AppUtils.isNetworkAvailable(context)) {
                        AppUtils.showNoInternetAdviceToast(context);
                    } else {
                        // The default is true, so the card list opens unless the preference is
                        // stored as false.
                        boolean skipOnboardingCards = prefs.getBoolean("skip_onboarding_cards", true);
                        if (skipOnboardingCards) {
                            Intent intent5=new Intent(context, ListaTarjetasActivityFINAL.class);
                            context.startActivity(intent5);
                        } else {
                            Intent intent5=new Intent(context, OnBoardingTarjetasActivity.class);
                            context.startActivity(intent5);
                        }
                    }
                    break;
                case 3:
                    Intent intent4=new Intent(context, ListProductPTActivityNEW.class);
                    context.startActivity(intent4);
                    break;
                case 4:
                    Intent intent3=new Intent(context, SearchOffersActivity.class);
                    context.startActivity(intent3);
                    break;
                case 6:
                    Intent intent1=new Intent(context, VerComerciosActivityNEW.class);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent1);
                    break;
                case 7:
                    Intent intent2=new Intent(context, CompruebaPremioActivity.class);
                    context.startActivity(intent2);
                    break;
                case 8:
                    startActivity(new Intent(context, SettingsActivity.class));
                    break;
                case 13:
                    progressBar.setVisibility(View.VISIBLE);
                    Intent intent6=new Intent(context, MyKeysActivity.class);
                    context.startActivity(intent6);
                    break;
            }
        }
    }

    private void selectHomeItem(NavigationView navigationView){
        // getItem throws IndexOutOfBoundsException if the menu has fewer than six items.
        navigationView.getMenu().getItem(homeSection).setChecked(true);
    }

    /**
     * closeDrawers animates, so onDrawerClosed fires after hasSelection is set below. When the
     * drawer is already closed, as in onCreate, no close event fires.
     */
    private void navigateTo(int position, String label) {
        drawerLayout.closeDrawers();
        setTitle(label);
        selectedSection=position;
        if(selectedSection!=homeSection) {
            hasSelection = true;
        }
    }

    @Override
    public void onItemClick(int position, View v) {
        // The position argument is not used; the index is recomputed from the clicked view. The
        // coupon is deleted by id, and the list is then reloaded from the database.
        int index=listView.getPositionForView(v);
        Coupon coupon=coupons.get(index);
        database.deleteCoupon(coupon.getId());
        database.getAll(coupons);
        adapter.notifyDataSetChanged();
    }

    /**
     * Required by ItemActionListener; nothing happens here.
     */
    @Override
    public void onItemRemove(int position) {

    }

    @Override
    public void onItemEdit(int positon) {

    }
}
