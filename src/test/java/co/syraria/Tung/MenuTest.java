/*
 * Checks the side menu of a returning user. Its photo loads, the drawer opens and closes by button
 * and by toggleMenu, and its entries open the user's own profile, the chats list and settings,
 * closing the drawer. settle advances time and draws frames between steps, so the drawer's state
 * is final before each assertion.
 */
package co.syraria.Tung;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ImageView;

import co.syraria.Tung.Fragments.DialogsFragment;
import co.syraria.Tung.Fragments.ProfileFragment;
import co.syraria.Tung.Fragments.SettingsFragment;
import co.syraria.Tung.Services.SparkerSingleton;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppHarness {

    @Test
    public void menuShowsOwnPhotoAndOpensProfileChatsAndSettings() throws Exception {
        // A returning user: no first-launch profile screen
        returningUser();
        signIn();
        ImageView photo = activity.findViewById(R.id.menu_profile_image_view);
        // Waits until the image loader has replaced the placeholder with a loaded bitmap.
        idleUntil(() -> photo.getDrawable().getCurrent() instanceof GlideBitmapDrawable);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        activity.findViewById(R.id.menu_button).performClick();
        settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.toggleMenu();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        activity.toggleMenu();
        settle();
        activity.findViewById(R.id.menu_profile_button).performClick();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The opened profile is the same object held in SparkerSingleton, and it offers editing.
        assertSame(SparkerSingleton.getInstance().currentUserProfile, ((ProfileFragment) current()).user);
        assertTrue(shown(current().getView().findViewById(R.id.edit_button)));

        activity.findViewById(R.id.menu_chats_button).performClick();
        settle();
        assertTrue(current() instanceof DialogsFragment);
        activity.findViewById(R.id.menu_settings_button).performClick();
        settle();
        assertTrue(current() instanceof SettingsFragment);
    }

    // Lets the drawer's animation end: the host draws no frames by itself, so the test draws them
    private void settle() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // 20 rounds of 30 ms give 600 ms of looper time, each round followed by a draw into a
        // 10x10 bitmap.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }
}
