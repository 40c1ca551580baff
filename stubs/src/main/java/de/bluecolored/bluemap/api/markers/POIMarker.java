// Stand-in for BlueMap's POIMarker: the builder Tradery uses, and what it holds.
package de.bluecolored.bluemap.api.markers;

import org.joml.Vector3d;

/**
 * The builder throws IllegalStateException without label or position, and uses the label as detail
 * when none is given.
 */
public class POIMarker extends Marker {
    private final String detail;

    private POIMarker(String label, String detail, Vector3d position) {
        super(label, position);
        this.detail = detail;
    }

    /** The HTML shown when the marker is clicked. */
    public String getDetail() {
        return detail;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String label;
        private String detail;
        private Vector3d position;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder detail(String detail) {
            this.detail = detail;
            return this;
        }

        public Builder position(double x, double y, double z) {
            this.position = new Vector3d(x, y, z);
            return this;
        }

        public POIMarker build() {
            if (label == null || position == null) {
                throw new IllegalStateException("label and position are required");
            }
            return new POIMarker(label, detail == null ? label : detail, position);
        }
    }
}
