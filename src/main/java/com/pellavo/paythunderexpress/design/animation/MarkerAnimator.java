/*
 * Moves a map marker through a queue of positions, one leg at a time. start appends the points and
 * begins the first leg. Each leg is an ObjectAnimator that drives the marker's position property
 * through the spherical interpolator. Its end listener drops the reached point and starts the next
 * leg, stopping when one point remains.
 */
package com.pellavo.paythunderexpress.design.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.util.Property;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

public class MarkerAnimator {

    Marker marker;
    /**
     * Queue of targets; its head is the target of the current leg. The last point reached stays in
     * the list, so a later start first animates to that point again before the new ones.
     */
    ArrayList<LatLng> positions;

    LatLngInterpolator interpolator = new LatLngInterpolator.SphericalInterpolator();

    public MarkerAnimator() {
        positions = new ArrayList<LatLng>();
    }

    public void start(ArrayList<LatLng> positions, GoogleMap map, Marker marker, Context context) {
        this.positions.addAll(positions);
        this.marker = marker;

        animateNext();
    }

    public void animateNext() {

        TypeEvaluator<LatLng> typeevaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return interpolate(fraction, startValue, endValue);
            }

            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                return interpolator.interpolate(fraction, a, b);
            }
        };
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
        // Given a single value, ofObject animates from the marker's current position, read through
        // the property's getter, to positions.get(0). The list must not be empty here.
        ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeevaluator, positions.get(0));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (positions.size() > 1) {
                    positions.remove(0);
                    animateNext();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

        });
        // Each leg lasts 300 ms, whatever its distance.
        animator.setDuration(300);
        animator.start();
    }
}
