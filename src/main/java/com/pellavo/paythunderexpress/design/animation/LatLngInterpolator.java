/*
 * Finds the point a given fraction of the way between two map positions along the shorter
 * great-circle arc, rather than along a straight line in latitude and longitude.
 * SphericalInterpolator converts both points to radians and gets their central angle from
 * greatCircleAngle. It then blends the two points as unit vectors with sine weights and converts
 * the blend back to degrees.
 */
package com.pellavo.paythunderexpress.design.animation;

import com.google.android.gms.maps.model.LatLng;

import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    class SphericalInterpolator implements LatLngInterpolator {
        public SphericalInterpolator() {
        }

        @Override
        public LatLng interpolate(float fraction, LatLng from, LatLng to) {
            double fromLat = toRadians(from.latitude);
            double fromLng = toRadians(from.longitude);
            double toLat = toRadians(to.latitude);
            double toLng = toRadians(to.longitude);
            double cosFromLat = cos(fromLat);
            double cosToLat = cos(toLat);

            // Computing Angle between the maths points
            double angle = greatCircleAngle(fromLat, fromLng, toLat, toLng);
            double sinAngle = sin(angle);
            // The sine is near zero when the points nearly coincide or are nearly opposite.
            // Dividing by it below would blow up, so the start point is returned instead.
            if (sinAngle < 1E-6) {
                return from;
            }
            // Slerp weights: fraction 0 gives a=1 and b=0, which is the start point. Example: from
            // (0,0) to (0,90) the angle is π/2 and sinAngle is 1. At fraction 0.5, a=b≈0.707, so
            // x=y≈0.707 and z=0, giving lat 0 and lng 45.
            double a = sin((1 - fraction) * angle) / sinAngle;
            double b = sin(fraction * angle) / sinAngle;

            // Converting from spherical to cartesian coordinates
            double x = a * cosFromLat * cos(fromLng) + b * cosToLat * cos(toLng);
            double y = a * cosFromLat * sin(fromLng) + b * cosToLat * sin(toLng);
            double z = a * sin(fromLat) + b * sin(toLat);

            // Converting from cartesian to spherical coordinates
            double lat = atan2(z, sqrt(x * x + y * y));
            double lng = atan2(y, x);
            return new LatLng(toDegrees(lat), toDegrees(lng));
        }

        /**
         * Haversine formula: returns the central angle in radians, from 0 to π, for two points
         * given in radians.
         */
        private double greatCircleAngle(double fromLat, double fromLng, double toLat, double toLng) {
            double deltaLat = fromLat - toLat;
            double deltaLng = fromLng - toLng;
            //angle = 2 * asin( sqrt( (sin(delta_lat/2))^2 + cos(lat1)*cos(lat2)*(sin(delta_long/2))^2 ) )
            return 2 * asin(sqrt(pow(sin(deltaLat / 2), 2) +
                    cos(fromLat) * cos(toLat) * pow(sin(deltaLng / 2), 2)));
        }
    }
}
