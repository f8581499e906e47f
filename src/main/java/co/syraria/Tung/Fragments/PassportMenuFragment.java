/*
 * Popup listing the current location as row 0 and the saved places of SparkerSingleton as rows 1
 * to n. The chosen row index is stored under "activeLocation" in the "SparkerSettings" preferences
 * and mirrored into userSettings; changing it updates the swipe screen's passport icon and resets
 * its cards. Adding a place geocodes the typed name and saves its first match. Removing a place
 * shifts the stored index so it keeps pointing at the same place. The arguments x, y and height
 * must be set.
 */
package co.syraria.Tung.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.syraria.Tung.Activities.MainActivity;
import co.syraria.Tung.Models.UserLocation;
import co.syraria.Tung.MyApplication;
import co.syraria.Tung.R;
import co.syraria.Tung.Services.SparkerSingleton;

import java.util.List;
import java.util.Locale;

// Lets the user search from the current location or from one of the saved places
public class PassportMenuFragment extends DialogFragment {

    private PlacesAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_passport_menu, container, false);

        // Open at the passport button
        Window window = getDialog().getWindow();
        // requestFeature must run before the dialog's content is set, which DialogFragment does
        // after onCreateView returns.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams params = window.getAttributes();
        // With TOP|START the x and y offsets count from the top left. For example, a button at x
        // 20, y 100 and height 48 puts the popup's corner at (20, 148), just under the button.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = getArguments().getInt("x");
        params.y = getArguments().getInt("y") + getArguments().getInt("height");
        window.setAttributes(params);

        adapter = new PlacesAdapter(getContext());
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is the stored index as is, because row 0 is the current
                // location.
                setActiveLocation(position);
                dismiss();
            }
        });

        Button addButton = (Button) view.findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPlace();
            }
        });

        return view;
    }

    private int getActiveLocation() {
        // Defaults to 0, the current location, when nothing has been stored.
        return MyApplication.getAppContext().getSharedPreferences("SparkerSettings", Context.MODE_PRIVATE).getInt("activeLocation", 0);
    }

    // 0 is the current location, n the saved place n
    private void setActiveLocation(int activeLocation) {
        SharedPreferences settings = MyApplication.getAppContext().getSharedPreferences("SparkerSettings", Context.MODE_PRIVATE);
        // commit writes synchronously and returns a result, which is ignored here.
        settings.edit().putInt("activeLocation", activeLocation).commit();
        SparkerSingleton.getInstance().userSettings.setActiveLocation(activeLocation);

        // Assumes the host is MainActivity and its swipeFragment is set.
        SwipeFragment swipeFragment = ((MainActivity) getActivity()).swipeFragment;
        swipeFragment.passportButton.setImageResource(activeLocation == 0 ? R.drawable.icon_location : R.drawable.icon_plane);
        swipeFragment.resetCards();
    }

    private void showAddPlace() {
        final AlertDialogFragment alert = new AlertDialogFragment();
        alert.setCancelable(true);
        alert.setTitle(getString(R.string.passport_add_title));
        alert.setInputEnabled(true);
        alert.addNeutralButton(getString(R.string.all_cancel), null);
        alert.addPositiveButton(getString(R.string.passport_add_button), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed input is passed on; an empty name ends in the not-found alert.
                addPlace(alert.getInputText().trim());
            }
        });
        alert.show(getFragmentManager(), "passport_add_place");
    }

    private void addPlace(String name) {
        List<Address> addresses = null;
        if (!name.isEmpty()) {
            try {
                // Asks for at most one result. Any exception, such as an IOException when the
                // geocoder service cannot be reached, is treated as not found.
                addresses = new Geocoder(getContext(), Locale.getDefault()).getFromLocationName(name, 1);
            } catch (Exception e) {
                addresses = null;
            }
        }

        if (addresses == null || addresses.size() == 0) {
            SparkerSingleton.getInstance().alertWithError(getActivity(), getString(R.string.passport_place_not_found))
                    .show(getFragmentManager(), "passport_place_error");
            return;
        }

        // Saved under the typed name, not the geocoder's address text, with the coordinates of the
        // first match.
        SparkerSingleton.getInstance().addUserLocation(new UserLocation(name, addresses.get(0).getLatitude(), addresses.get(0).getLongitude()));
        // getCount reads the list size from the singleton, so a notify is enough to show the new
        // row.
        adapter.notifyDataSetChanged();
    }

    private void removePlace(int row) {
        // Subtracts one because row 0 is the current location and is not stored.
        SparkerSingleton.getInstance().removeUserLocation(row - 1);

        // Keep the active place pointing at the same place
        int activeLocation = getActiveLocation();
        // For example, active 3 and removing row 2 makes it 2, still the same place. Removing the
        // active row itself goes back to 0.
        if (activeLocation == row) {
            setActiveLocation(0);
        } else if (activeLocation > row) {
            setActiveLocation(activeLocation - 1);
        }
        adapter.notifyDataSetChanged();
    }

    private class PlacesAdapter extends ArrayAdapter<UserLocation> {

        PlacesAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public int getCount() {
            // One more than the saved places, for the current location row.
            return SparkerSingleton.getInstance().getUserLocations().size() + 1;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_passport_place, parent, false);
            }
            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon_view);
            TextView nameTextView = (TextView) convertView.findViewById(R.id.name_text_view);
            View activeIndicator = convertView.findViewById(R.id.active_indicator);
            ImageButton removeButton = (ImageButton) convertView.findViewById(R.id.remove_button);

            if (position == 0) {
                iconView.setImageResource(R.drawable.icon_location);
                nameTextView.setText(R.string.passport_current_location);
                removeButton.setVisibility(View.GONE);
            } else {
                iconView.setImageResource(R.drawable.icon_plane);
                nameTextView.setText(SparkerSingleton.getInstance().getUserLocations().get(position - 1).getName());
                removeButton.setVisibility(View.VISIBLE);
                // The listener is set again on every bind so it captures this row's position, not
                // that of an earlier row.
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removePlace(position);
                    }
                });
            }
            // Marks the row whose position equals the stored index.
            activeIndicator.setVisibility(position == getActiveLocation() ? View.VISIBLE : View.INVISIBLE);

            return convertView;
        }
    }
}
