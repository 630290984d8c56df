/*
 * Supplies the four onboarding slides to the ViewPager, turning each page index into a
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
 * Pager adapter for OnboardingActivity.java
 */
class OnBoardingPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must equal the number of cases in getItem(int). Indexes 0 to 3 each have a slide.
     */
    private int pageCount = 4;
    /**
     * Used only to reach resources when building slides.
     */
    private Context context;

    public OnBoardingPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    /**
     * Each case loads the text, image, background and accent colour for one slide, and the accent
     * colour becomes the slide's text colour. An index with no case yields empty text, a null
     * image and colours of 0, which as ARGB is fully transparent. FragmentPagerAdapter calls this
     * only when the fragment manager holds no fragment for that position yet.
     */
    @Override
    public Fragment getItem(int i) {
        String text = "";
        int colorAccent = 0;
        Drawable image = null;
        int colorBackground = 0;

        switch (i) {
            case 0:
                text = context.getResources().getString(R.string.text_1);
                image = context.getResources().getDrawable(R.drawable.on_boarding_01);
                colorBackground = context.getResources().getColor(R.color.slide_on_boarding_01_background);
                colorAccent = context.getResources().getColor(R.color.slide_on_boarding_01_accent);
                break;

            case 1:
                text = context.getResources().getString(R.string.text_2);
                image = context.getResources().getDrawable(R.drawable.on_boarding_02);
                colorBackground = context.getResources().getColor(R.color.slide_on_boarding_02_background);
                colorAccent = context.getResources().getColor(R.color.slide_on_boarding_02_accent);
                break;

            case 2:
                text = context.getResources().getString(R.string.text_3);
                image = context.getResources().getDrawable(R.drawable.on_boarding_03);
                colorBackground = context.getResources().getColor(R.color.slide_on_boarding_03_background);
                colorAccent = context.getResources().getColor(R.color.slide_on_boarding_03_accent);
                break;

            case 3:
                text = context.getResources().getString(R.string.text_4);
                image = context.getResources().getDrawable(R.drawable.on_boarding_04);
                colorBackground = context.getResources().getColor(R.color.slide_on_boarding_04_background);
                colorAccent = context.getResources().getColor(R.color.slide_on_boarding_04_accent);
                break;
        }

        return SlideFragment.newInstance(text, image, colorBackground, colorAccent);
    }


    @Override
    public int getCount() {
        return pageCount;
    }

    /**
     * Returns "Page: 0" through "Page: 3"; the titles come from no resource, so they are not
     * localized.
     */
    @Override
    public CharSequence getPageTitle(int i) {
        return "Page: " + i;
    }
}
