/*
 * Builds the OpenStreetMap tile source used with the Mapbox SDK.
 */
package it.drabevan.gogojobo.components;

import com.mapbox.mapboxsdk.tileprovider.tilesource.ITileLayer;
import com.mapbox.mapboxsdk.tileprovider.tilesource.WebSourceTileLayer;

public class MapHelper {

    /**
     * The OpenStreetMap standard tiles.
     */
    public static ITileLayer defaultOSMTileSource() {
        // {z}, {x} and {y} are filled in with the zoom and tile coordinates; zoom is limited to
        // levels 1 through 18.
        return new WebSourceTileLayer("openstreetmap", "https://tile.openstreetmap.org/{z}/{x}/{y}.png")
                .setName("OpenStreetMap")
                .setAttribution("\u00a9 OpenStreetMap contributors")
                .setMinimumZoomLevel(1)
                .setMaximumZoomLevel(18);
    }
}
