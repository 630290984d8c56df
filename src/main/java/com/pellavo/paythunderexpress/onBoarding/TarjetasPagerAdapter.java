/*
 * Supplies the three card onboarding slides to the ViewPager, mapping each page index to a
 * SlideFragment built from that page's string, drawable and two colours. getCount reports
 * pageCount, and the pager asks getItem for each index below it.
 */
package com.pellavo.paythunderexpress.onBoarding;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pellavo.paythunderexpress.R;

/**
 * Pager adapter for OnboardingTarjetasActivity.java
 */
class TarjetasPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must equal the number of cases in getItem(int). Slides exist for 0, 1 and 2.
     */
    private int pageCount = 3;
    /**
     * Used only to reach resources when building slides.
     */
    private Context context;

    public TarjetasPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    /**
     * Each case loads the text, image, background and accent colour for one slide, and the accent
     * colour becomes the slide's text colour. Any other index yields empty text, a null image and
     * colours of 0, which is fully transparent. FragmentPagerAdapter calls this only when no
     * fragment for that position exists yet.
     */
    @Override
    public Fragment getItem(int i) {
        String text = "";
        int colorAccent = 0;
        Drawable image = null;
        int colorBackground = 0;

        switch (i) {
            case 0:
                text = context.getResources().getString(R.string.text_tarjetas_1);
                image = context.getResources().getDrawable(R.drawable.on_boarding_tarjetas_01);
                colorBackground = context.getResources().getColor(R.color.slide_on_boarding_tarjetas_01_background);
                colorAccent = context.getResources().getColor(R.color.slide_on_boarding_tarjetas_01_accent);
                break;

            case 1:
                text = context.getResources().getString(R.string.text_tarjetas_2);
                image = context.getResources().getDrawable(R.drawable.on_boarding_tarjetas_02);
                colorBackground = context.getResources().getColor(R.color.slide_on_boarding_tarjetas_02_background);
                colorAccent = context.getResources().getColor(R.color.slide_on_boarding_tarjetas_02_accent);
                break;

            case 2:
                text = context.getResources().getString(R.string.text_tarjetas_3);
                image = context.getResources().getDrawable(R.drawable.on_boarding_tarjetas_03);
                colorBackground = context.getResources().getColor(R.color.slide_on_boarding_tarjetas_03_background);
                colorAccent = context.getResources().getColor(R.color.slide_on_boarding_tarjetas_03_accent);
                break;

        }

        return SlideFragment.newInstance(text, image, colorBackground, colorAccent);
    }


    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        // Returns "Page: 0" through "Page: 2", built in code rather than from resources.
        return "Page: " + i;
    }
}
