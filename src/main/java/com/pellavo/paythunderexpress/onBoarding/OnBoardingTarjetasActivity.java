/*
 * Shows three card-related onboarding slides with a skip button and a "don't show again" checkbox.
 * onCreate locks the screen to portrait and binds all views first. It then wires the skip button,
 * pager and indicator, and sets a fade exit on Lollipop and later. Skipping needs a network
 * connection. If the checkbox is ticked, skipping stores a skip flag in the "preferences" shared
 * preferences before opening the card list.
 */
package com.pellavo.paythunderexpress.onBoarding;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.transition.Fade;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.pellavo.paythunderexpress.ListaTarjetasActivityFINAL;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.util.AppUtils;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class OnBoardingTarjetasActivity extends FragmentActivity {

    public final String tag = OnBoardingTarjetasActivity.class.getName();
    private ProgressDialog progressDialog = null;
    private SharedPreferences preferences = null;
    private Context context;
    private Button skipButton;
    private CheckBox noMoreCheckBox;

    /* Pager */
    ViewPager pager;
    TarjetasPagerAdapter pagerAdapter;
    PageIndicator indicator;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding_tarjetas);

        context = this;

        // Obtenemos el objeto encargado de guardar o leer datos de las preferencias
        preferences = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        bindViews();
        setupSkipButton();
        setupPager();
        setupIndicator();
        setupTransition();
     }

    /**
     * Must run before the other setup methods, which use these fields without looking the views up
     * again.
     */
    private void bindViews() {
        skipButton = (Button) findViewById(R.id.btn_skip);
        pager = (ViewPager) findViewById(R.id.pager);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        noMoreCheckBox = (CheckBox) findViewById(R.id.cb_no_more);
    }

    private void setupSkipButton() {
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                skipOnboarding();
            }
        });
    }

    /**
     * Without a network, nothing is saved and only a toast is shown. The flag is written only when
     * the box is checked, so unticking never clears an earlier true. commit() writes
     * synchronously, so the value is stored before the next activity starts. This activity is not
     * finished, so back returns to it.
     */
    private void skipOnboarding() {
        if (AppUtils.isNetworkAvailable(OnBoardingTarjetasActivity.this)) {
            if(noMoreCheckBox.isChecked()) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("skip_onboarding_cards", true);
                editor.commit();
            }
            startActivity(new Intent(context, ListaTarjetasActivityFINAL.class));
        } else {
            AppUtils.showNoInternetToast(OnBoardingTarjetasActivity.this);
        }

    }

    private void setupPager() {
        pagerAdapter = new TarjetasPagerAdapter(getSupportFragmentManager(), this);
        pager.setAdapter(pagerAdapter);
    }

    private void setupIndicator() {
        indicator.setViewPager(pager);
        // Empty callbacks; page changes do nothing here.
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
        // setExitTransition needs API 21, hence the runtime guard alongside @TargetApi.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setExitTransition(new Fade());
        }
    }

}
