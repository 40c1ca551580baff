// Stand-in for BlueMap's BlueMapMap: the members Tradery calls.
package de.bluecolored.bluemap.api;

import de.bluecolored.bluemap.api.markers.MarkerSet;

import java.util.Map;

public interface BlueMapMap {
    /** The map's marker sets by id; changes to this map are what the web view shows. */
    Map<String, MarkerSet> getMarkerSets();
}
