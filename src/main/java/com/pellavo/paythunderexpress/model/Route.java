package com.pellavo.paythunderexpress.model;

import java.util.List;

/**
 * One route of a Google Directions answer: its legs.
 */
public class Route {
    private List<Legs> legs;

    public List<Legs> getLegs() {
        return legs;
    }
}
