// Stand-in for BlueMap's MarkerSet: the builder Tradery uses, and the markers it holds.
package de.bluecolored.bluemap.api.markers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds a label, two display flags and markers keyed by id in insertion order; the builder
 * defaults toggleable to true and throws IllegalStateException without a label.
 */
public class MarkerSet {
    private final String label;
    private final boolean toggleable;
    private final boolean defaultHidden;
    private final Map<String, Marker> markers = new LinkedHashMap<>();

    public MarkerSet(String label, boolean toggleable, boolean defaultHidden) {
        this.label = label;
        this.toggleable = toggleable;
        this.defaultHidden = defaultHidden;
    }

    public String getLabel() {
        return label;
    }

    public boolean isToggleable() {
        return toggleable;
    }

    public boolean isDefaultHidden() {
        return defaultHidden;
    }

    public Map<String, Marker> getMarkers() {
        return markers;
    }

    public void put(String id, Marker marker) {
        markers.put(id, marker);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String label;
        private boolean toggleable = true;
        private boolean defaultHidden;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder toggleable(boolean toggleable) {
            this.toggleable = toggleable;
            return this;
        }

        public Builder defaultHidden(boolean defaultHidden) {
            this.defaultHidden = defaultHidden;
            return this;
        }

        public MarkerSet build() {
            if (label == null) {
                throw new IllegalStateException("label is required");
            }
            return new MarkerSet(label, toggleable, defaultHidden);
        }
    }
}
