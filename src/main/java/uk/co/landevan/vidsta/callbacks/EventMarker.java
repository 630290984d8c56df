/*
 * Declares an empty marker interface with no methods for types to implement.
 */
package uk.co.landevan.vidsta.callbacks;

public interface EventMarker {}
