package it.drabevan.gogojobo.data;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Addresses from the device's geocoder: one-line texts, coordinates, reverse geocoding and the
 * address suggestions of the map screen.
 */
public class GeoHelper {

    /**
     * Upper bound handed to getFromLocationName; the geocoder may return fewer.
     */
    private static final int MAX_SUGGESTIONS = 5;

    /**
     * The full address on one line: its address lines, or else its parts.
     */
    public static String addressToComplete(Address address) {
        StringBuilder sb = new StringBuilder();
        // Address lines win when present; an address with none reports -1 here and is built from
        // its parts instead. Example: street "Via Roma", number "5", postal code "00100", locality
        // "Roma", no admin area, country "Italia" gives "Via Roma 5, 00100 Roma, Italia".
        if (address.getMaxAddressLineIndex() >= 0) {
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                append(sb, address.getAddressLine(i));
        } else {
            String street = address.getThoroughfare();
            // The house number is added only to a known street; without a street, the feature name
            // takes its place.
            if (street != null && address.getSubThoroughfare() != null)
                street += " " + address.getSubThoroughfare();
            append(sb, street != null ? street : address.getFeatureName());
            // A postal code is shown only next to a locality, never alone.
            append(sb, address.getPostalCode() != null && address.getLocality() != null ? address.getPostalCode() + " " + address.getLocality() : address.getLocality());
            append(sb, address.getAdminArea());
            append(sb, address.getCountryName());
        }
        return sb.toString();
    }

    /**
     * The short place name (the town), also saved as a job's location.
     */
    public static String addressToReduced(Address address) {
        // Tries ever broader names in this order; the last fallback can be an empty string when
        // the address has no usable part.
        if (address.getLocality() != null)
            return address.getLocality();
        if (address.getSubAdminArea() != null)
            return address.getSubAdminArea();
        if (address.getAdminArea() != null)
            return address.getAdminArea();
        if (address.getFeatureName() != null)
            return address.getFeatureName();
        return addressToComplete(address);
    }

    public static LatLng addressToLatLng(Address address) {
        return new LatLng(address.getLatitude(), address.getLongitude());
    }

    /**
     * The address found at a point, or null when none is found. Blocking: not on the UI thread.
     */
    public static Address reverseGeocode(Context ctx, LatLng point) {
        try {
            List<Address> found = new Geocoder(ctx).getFromLocation(point.getLatitude(), point.getLongitude(), 1);
            // Only one result is requested; a null or empty list both mean nothing was found.
            return (found != null && !found.isEmpty()) ? found.get(0) : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void append(StringBuilder sb, String part) {
        // Null and empty parts are skipped, and the separator goes only between parts, so the text
        // never starts with or doubles ", ".
        if (part != null && !part.isEmpty()) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(part);
        }
    }

    /**
     * Suggestions for an AutoCompleteTextView: the addresses the geocoder finds for the typed
     * text, shown on one line each.
     */
    public static class AddressSuggestAdapter extends BaseAdapter implements Filterable {

        private final Context ctx;
        /**
         * Replaced, not changed in place, on each publish; it starts empty, so getCount is 0
         * before the first filtering.
         */
        private List<Address> results = new ArrayList<>();

        public AddressSuggestAdapter(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Address getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the list offers one, and inflates a new one only
            // otherwise.
            View view = convertView != null ? convertView : LayoutInflater.from(ctx).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
            ((TextView) view.findViewById(android.R.id.text1)).setText(addressToComplete(getItem(position)));
            return view;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                // Runs on the filter's worker thread.
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // A null constraint, or a geocoder IOException, leaves count at 0, which
                    // publishResults treats as no results.
                    if (constraint != null) {
                        List<Address> found = null;
                        try {
                            found = new Geocoder(ctx).getFromLocationName(constraint.toString(), MAX_SUGGESTIONS);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (found != null) {
                            filterResults.values = found;
                            filterResults.count = found.size();
                        }
                    }
                    return filterResults;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                    // With results, the list is taken over and the views refresh; otherwise it is
                    // emptied and invalidated so the dropdown shows nothing.
                    if (filterResults != null && filterResults.count > 0) {
                        results = (List<Address>) filterResults.values;
                        notifyDataSetChanged();
                    } else {
                        results = new ArrayList<>();
                        notifyDataSetInvalidated();
                    }
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    // Text written into the field when a suggestion is picked, matching what its
                    // row showed.
                    return addressToComplete((Address) resultValue);
                }
            };
        }
    }
}
