/*
 * A Mapbox map that fills its parent, starts at zoom 5 on the default OSM tile source from
 * MapHelper, and tracks the user's position with a GPS location overlay. Its content comes from
 * the MidaMapListener: refreshMap calls populateMap on a worker thread, builds a bounding box from
 * the returned points, then on the UI thread swaps in the new overlays and stores the box in bbox
 * for centerContent. The listener is also asked for a saved centre, for minimap touches and to
 * show or hide progress. The host must forward onResume and onPause to start and stop GPS tracking
 * and to cancel a pending refresh.
 */
package it.drabevan.gogojobo.components;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.GpsLocationProvider;
import com.mapbox.mapboxsdk.overlay.MapEventsOverlay;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.overlay.UserLocationOverlay;
import com.mapbox.mapboxsdk.views.MapView;

import java.util.List;

public class MidaMapView extends MapView {
    private UserLocationOverlay myLoc;
    protected boolean moveToLoc = false;
    protected MidaMapListener callback;
    /**
     * Bounds of the points from the last completed refresh; null before any refresh finishes or
     * when that refresh returned no points.
     */
    protected BoundingBox bbox;

    public interface MidaMapListener {
        Pair<LatLng, Float> getLastCenter();
        boolean isMiniMap();
        void onMiniMapTouch(MotionEvent event);
        void onPrePopulate(MidaMapView mapView);
        void onPostPopulate(MidaMapView mapView);
        Pair<List<Overlay>, List<LatLng>> populateMap(MidaMapView mapView);
        void toggleProgress(boolean show);
    }

    /**
     * The listener must be ready before construction, because init calls resetMapArea, which asks
     * it for the last centre.
     */
    public MidaMapView(Context context, MidaMapListener callback) {
        super(context);
        this.callback = callback;
        init();
    }

    private void init() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setZoom(5);
        setTileSource(MapHelper.defaultOSMTileSource());

        // position overlay
        myLoc = new UserLocationOverlay(new GpsLocationProvider(getContext()), this);

        // bbox is still null here, so only the saved-centre branch or the first-GPS-fix branch of
        // resetMapArea can run at construction.
        resetMapArea();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(callback.isMiniMap()) {
            // If there is a minimap callback
            if(callback != null)
                callback.onMiniMapTouch(ev);
        } else {
            // Else, if the map didn't handle the touch, close current tooltip
            if(!super.dispatchTouchEvent(ev))
                closeCurrentTooltip();
        }
        // The event is always reported as consumed, whether the minimap listener or the map
        // handled it.
        return true;
    }

    /**
     * The latest refresh task, kept so that a new refresh or onPause can cancel it.
     */
    private AsyncTask<Void, Void, Pair<List<Overlay>, BoundingBox>> as;
    public void refreshMap(final boolean refresh) {
        // Cancelling the older run means only the newest result reaches the overlays, since a
        // cancelled AsyncTask calls onCancelled instead of onPostExecute.
        if(as != null)
            as.cancel(true);

        as = new AsyncTask<Void, Void, Pair<List<Overlay>, BoundingBox>>() {
            @Override
            protected void onPreExecute() {
                callback.toggleProgress(true);
                callback.onPrePopulate(MidaMapView.this);
            }

            @Override
            protected Pair<List<Overlay>, BoundingBox> doInBackground(Void... params) {
                // Runs off the UI thread, so populateMap must not touch views; it returns the
                // overlays to show and the points the view should frame.
                Pair<List<Overlay>, List<LatLng>> result = callback.populateMap(MidaMapView.this);

                BoundingBox bTmp = null;
                // With an empty point list bbox becomes null, so centerContent returns false and
                // the camera is left where it is.
                if(result.second.size() > 0)
                    bTmp = BoundingBox.fromLatLngs(result.second);
                return new Pair<List<Overlay>, BoundingBox>(result.first, bTmp);
            }

            @Override
            protected void onPostExecute(Pair<List<Overlay>, BoundingBox> result) {
                // My location overlay + event mask + soluzioni
                getOverlayManager().clear();
                // The previous refresh's overlays are dropped, and the location and events
                // overlays are added back before the new ones on every run.
                getOverlayManager().add(myLoc);
                getOverlayManager().add(new MapEventsOverlay(getContext(), MidaMapView.this));
                getOverlayManager().addAll(result.first);
                callback.onPostPopulate(MidaMapView.this);

                bbox = result.second;
                // With refresh false the new box is only stored; a later centerContent call can
                // still frame it.
                if (refresh)
                    centerContent();
                callback.toggleProgress(false);
            }

            @Override
            protected void onCancelled() {
                // Cancelled by onPause: the progress goes off, unless a newer run has taken over.
                if (as == this)
                    callback.toggleProgress(false);
            }
        };
        // The thread pool executor lets this run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        as.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }

    public boolean centerContent() {
        if (bbox != null && bbox.isValid()) {
            zoomToBoundingBox(bbox, true, true);
            return true;
        } else
            return false;
    }

    private void resetMapArea() {
        // Order of choice: the listener's saved centre and zoom, else the first GPS fix when
        // nothing has been loaded yet, else the loaded bounding box.
        if(callback.getLastCenter() != null) {
            moveToLoc = false;
            setZoom(callback.getLastCenter().second);
            setCenter(callback.getLastCenter().first);
        } else if(bbox == null){
            myLoc.runOnFirstFix(new Runnable() {
                @Override
                public void run() {
                    // post queues the move on the view's UI thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            myLoc.goToMyPosition(true);
                        }
                    });
                }
            });
        } else {
            if(!centerContent()) {
                // If the box cannot be framed, fall back to a close zoom of 17 on its centre.
                setZoom(17);
                setCenter(bbox.getCenter());
            }
        }
    }

    public void onResume() {
        if (myLoc != null)
            myLoc.enableMyLocation();
    }

    public void onPause() {
        if (myLoc != null)
            myLoc.disableMyLocation();

        if (as != null)
            as.cancel(true);
    }
}
