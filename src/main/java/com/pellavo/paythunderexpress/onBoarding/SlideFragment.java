/*
 * Displays one onboarding slide: a text, an image and a background colour, with the text drawn in
 * the given colour. newInstance fills the fields directly, and onCreate restores the text and
 * colours after the system recreates the fragment. onCreateView applies the values to the inflated
 * layout.
 */
package com.pellavo.paythunderexpress.onBoarding;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellavo.paythunderexpress.R;

/**
 * This a simple implementation of the Slide Fragment,
 * with its respective image and text and color set
 * as params
 */
public final class SlideFragment extends Fragment {

    /**
     * Set only by newInstance. Content and colors are saved and restored; image is not, so after
     * the system recreates the fragment, image is null.
     */
    private String content;
    private Drawable image;
    private int backgroundColor;
    private int textColor;

    /**
     * Values go straight into fields instead of an arguments Bundle, so they survive recreation
     * only through onSaveInstanceState.
     */
    public static SlideFragment newInstance(String content, Drawable image, int backgroundColor, int textColor) {
            SlideFragment fragment = new SlideFragment();
            fragment.content = content;
            fragment.image = image;
            fragment.backgroundColor = backgroundColor;
            fragment.textColor = textColor;
            return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ((savedInstanceState != null) && savedInstanceState.containsKey("TestFragment:Content")) {
            content = savedInstanceState.getString("TestFragment:Content");
        }
        // The TextColor key is checked for both colours, since onSaveInstanceState always writes
        // all three keys together.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("TestFragment:TextColor")) {
            backgroundColor = savedInstanceState.getInt("TestFragment:BackgroundColor");
            textColor = savedInstanceState.getInt("TestFragment:TextColor");
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a null parent and ignores container, so the root's layout parameters are
        // not resolved against a parent.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_on_boarding_slide, null);

        TextView text = (TextView) view.findViewById(R.id.text);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_main);

        text.setText(content);
        text.setTextColor(textColor);
        // After recreation image is null, and setImageDrawable(null) leaves the image view empty.
        imageView.setImageDrawable(image);
        layout.setBackgroundColor(backgroundColor);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("TestFragment:Content", content);
        outState.putInt("TestFragment:BackgroundColor", backgroundColor);
        outState.putInt("TestFragment:TextColor", textColor);
    }
}
