/*
 * Hosts the introductory slides with a page indicator and two entry buttons, login and
 * registration, each of which first checks network availability. onCreate locks the screen to
 * portrait and wires the buttons. It then builds the pager from OnBoardingPagerAdapter, attaches
 * the indicator to that pager, and sets a fade exit transition on Lollipop and later. Without a
 * network, both buttons only show a toast.
 */
package com.pellavo.paythunderexpress.onBoarding;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.transition.Fade;
import android.view.View;
import android.widget.Button;

import com.pellavo.paythunderexpress.FormularioPreregistroActivity;
import com.pellavo.paythunderexpress.LoginActivity;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class OnBoardingActivity extends FragmentActivity {
    /**
     * Holds the LoginDialogFragment class name, not this activity's.
     */
    public final String tag = LoginDialogFragment.class.getName();
    private SharedPreferences preferences = null;
    private Context context;
    private Button loginButton;
    private Button registerButton;

    /* Pager */
    ViewPager pager;
    OnBoardingPagerAdapter pagerAdapter;
    PageIndicator indicator;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);

        // Keeps the activity for building intents inside the anonymous listeners, where this
        // refers to the listener.
        context = this;

        // Obtenemos el objeto encargado de guardar o leer datos de las preferencias
        preferences = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setupButtons();
        // Must run before setupIndicator, which hands the already assigned pager to the indicator.
        setupPager();
        setupIndicator();
        setupTransition();
     }

    private void setupButtons() {
        loginButton = (Button) findViewById(R.id.btn_login);
        registerButton = (Button) findViewById(R.id.btn_register);

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (AppUtils.isNetworkAvailable(OnBoardingActivity.this)) {
                    Intent openLoginActivity = new Intent(context, LoginActivity.class);
                    openLoginActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    openLoginActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(openLoginActivity);
                    // Finishing removes the onboarding screen, so pressing back from login does
                    // not return to it.
                    finish();
                } else {
                    AppUtils.showNoInternetToast(OnBoardingActivity.this);
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (AppUtils.isNetworkAvailable(OnBoardingActivity.this)) {
                    Intent openRegisterActivity = new Intent(context, FormularioPreregistroActivity.class);
                    // The check is strictly greater than LOLLIPOP, so API 21 devices take the
                    // plain startActivity path without the scene transition.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        ActivityCompat.startActivity(
                                OnBoardingActivity.this,
                                openRegisterActivity,
                                ActivityOptionsCompat
                                        .makeSceneTransitionAnimation(OnBoardingActivity.this)
                                        .toBundle());
                    } else {
                        startActivity(openRegisterActivity);
                    }
                } else {
                    AppUtils.showNoInternetToast(OnBoardingActivity.this);
                }
            }
        });
    }

    private void setupPager() {
        pagerAdapter = new OnBoardingPagerAdapter(getSupportFragmentManager(), this);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
    }

    private void setupIndicator() {
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        // All three callbacks are empty, so page changes trigger no behaviour here.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {}

            @Override
            public void onPageSelected(int i) {}

            @Override
            public void onPageScrollStateChanged(int i) {}
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupTransition() {
        // setExitTransition exists only from API 21, so it is guarded at runtime; @TargetApi only
        // silences the lint check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setExitTransition(new Fade());
        }
    }
}
