// Stand-in for BlueMap's Marker: a labelled point on a map.
package de.bluecolored.bluemap.api.markers;

import org.joml.Vector3d;

public abstract class Marker {
    private final String label;
    private final Vector3d position;

    protected Marker(String label, Vector3d position) {
        this.label = label;
        this.position = position;
    }

    public String getLabel() {
        return label;
    }

    public Vector3d getPosition() {
        return position;
    }
}
