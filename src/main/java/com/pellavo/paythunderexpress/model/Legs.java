package com.pellavo.paythunderexpress.model;

/**
 * One leg of a Google Directions route; only its duration is read.
 */
public class Legs {
    private Duration duration;

    public Duration getDuration() {
        return duration;
    }

    /**
     * Directions duration; only its readable text (e.g. "5 mins") is read.
     */
    public static class Duration {
        private String text;

        public String getText() {
            return text;
        }
    }
}
