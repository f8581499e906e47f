/*
 * With rewind and passport marked premium, checks that each button opens the upgrade dialog while
 * the user is unsubscribed. It then feeds MainActivity a purchase result and checks that passport
 * opens directly. The premium flags are static and are reset after the test.
 */
package co.syraria.Tung;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.widget.Button;

import co.syraria.Tung.Fragments.PassportMenuFragment;
import co.syraria.Tung.Fragments.UpgradeDialogFragment;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpgradeTest extends AppHarness {

    @After
    public void restoreConfig() {
        AppConfig.rewindIsPremium = false;
        AppConfig.passportIsPremium = false;
    }

    @Test
    public void premiumRewindAndPassportNeedTheSubscription() throws Exception {
        AppConfig.rewindIsPremium = true;
        AppConfig.passportIsPremium = true;
        signIn();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Each dialog is dismissed and the looper idled before the next click, so the lookup by
        // tag finds the new dialog rather than the previous one.
        for (int button : new int[]{R.id.rewind_button, R.id.passport_button}) {
            activity.findViewById(button).performClick();
            idle();
            UpgradeDialogFragment upgrade = (UpgradeDialogFragment) fragments.findFragmentByTag("fragment_upgrade");
            Button upgradeButton = upgrade.getView().findViewById(R.id.upgrade_button);
            assertEquals("Store unavailable", upgradeButton.getText().toString());
            upgrade.dismiss();
            idle();
        }

        // Paid: the store's purchase flow answers MainActivity with a subscription
        Intent purchase = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\": \"premium_subscription\", \"autoRenewing\": true,"
                        + " \"orderId\": \"1\", \"purchaseToken\": \"t\", \"purchaseTime\": 1}")
                .putExtra("INAPP_DATA_SIGNATURE", "s");
        // The result is delivered straight to onActivityResult with RESULT_OK and the purchase
        // extras; isSubscribed is checked right after, without idling.
        shadowOf(activity).callOnActivityResult(32459, Activity.RESULT_OK, purchase);
        assertTrue(activity.isSubscribed());
        activity.findViewById(R.id.passport_button).performClick();
        idle();
        // Once subscribed, passport adds fragment_passport and no upgrade dialog.
        assertNull(fragments.findFragmentByTag("fragment_upgrade"));
        assertTrue(fragments.findFragmentByTag("fragment_passport") instanceof PassportMenuFragment);
    }
}
