/* Stand-in for com.google.android.gms.wearable.Node (Google Play services, not usable here): a
 * connected wearable; tests put them in Wearable.connectedNodes. */
package com.google.android.gms.wearable;

public class Node {
    private final String id;
    private final String displayName;

    public Node(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return "Node{id=" + id + ", name=" + displayName + "}";
    }
}
