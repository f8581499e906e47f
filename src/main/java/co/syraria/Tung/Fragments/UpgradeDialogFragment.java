/*
 * Shows a dialog offering a subscription upgrade through the billing processor held by the host
 * MainActivity. When that processor exists, Play services report success and subscription updates
 * are supported, the button shows the listing price and starts a purchase when tapped. Otherwise,
 * or if any of these steps throws, the button only shows a store-unavailable text and has no click
 * handler. onCreateDialog drops the title bar and onCreateView makes the window background
 * transparent so only the inflated layout shows.
 */
package co.syraria.Tung.Fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import co.syraria.Tung.Activities.MainActivity;
import co.syraria.Tung.R;

import com.anjlab.android.iab.v3.SkuDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

//__________________________________________________________________
//
//  Purpose:
//  Dialog where user can see listing information for upgrading their subscription
//__________________________________________________________________

public class UpgradeDialogFragment extends DialogFragment {

    Button upgradeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_upgrade_dialog,container, false);

        // Find elements
        upgradeButton = (Button) view.findViewById(R.id.upgrade_button);

        // Check if store is supported
        try {
            // The && chain short-circuits, so the null check on bp comes before any call on it. A
            // host that is not a MainActivity throws ClassCastException, which the catch below
            // turns into the unavailable state.
            if (((MainActivity) getActivity()).bp != null && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getContext()) == ConnectionResult.SUCCESS && ((MainActivity) getActivity()).bp.isSubscriptionUpdateSupported()) {
                // Get in-app purchase details
                SkuDetails iapDetails = ((MainActivity) getActivity()).bp.getSubscriptionListingDetails(getString(R.string.iap_id));

                // Set the text for the button including price
                upgradeButton.setText(getString(R.string.upgradedialog_buttontext, iapDetails.priceText));

                // The click handler is attached only on this branch, so in the unavailable state
                // the button does nothing.
                upgradeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Start the purchase process
                        purchaseSubscription();

                    }
                });
            }
            else {
                // Set the text for the button
                upgradeButton.setText(R.string.upgradedialog_storeunavailable);
            }
        }catch (Exception e) {
            // Setup error state as store never loaded
            upgradeButton.setText(R.string.upgradedialog_storeunavailable);
        }

        // Clears the window's default background so the layout's own shape and colour are all that
        // shows.
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }

    /**
     * Uses the same product id resource as the listing lookup, so the price shown matches the item
     * being bought.
     */
    private void purchaseSubscription() {
        ((MainActivity) getActivity()).bp.purchase(getActivity(), getString(R.string.iap_id));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before any content is added, so it is done here,
        // before onCreateView's view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
