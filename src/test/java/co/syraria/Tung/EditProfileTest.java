/*
 * Edits the user's own profile end to end: a library photo picked, cropped and uploaded, a bio
 * saved, the photo removed, and a camera photo added. Each photo goes through an action sheet, an
 * activity started for result, the crop activity that cropAndUpload runs, and an upload. The
 * upload adds the photo's path to currentUserProfile.images and to user_profile images. Stored
 * files are read back from the local storage directory to check their pixel size, so bitmap
 * encoding and decoding must be real.
 */
package co.syraria.Tung;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import co.syraria.Tung.Fragments.EditProfileFragment;
import co.syraria.Tung.Fragments.ProfileFragment;
import co.syraria.Tung.Services.SparkerSingleton;

import com.baoyz.actionsheet.ActionSheet;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics make Bitmap compress and decode work on real pixels and sizes, which writeImage
 * and assertSize depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileTest extends AppHarness {

    @Test
    public void editsBioAddsPhotosFromLibraryAndCameraAndRemovesOne() throws Exception {
        setDeviceLocation(52.52, 13.405);
        put("user_summary/" + ME, map("name", "Jonas", "age", 35, "gender", 0, "interested_in", 1, "image", "/user_images/" + ME + "/first"));
        // Past the first launch on this device
        returningUser();
        signIn();
        // The edit screen is opened only after the full profile has loaded, not just the summary.
        idleUntil(() -> SparkerSingleton.getInstance().currentUserProfile != null
                && SparkerSingleton.getInstance().currentUserProfile.fullProfileLoaded);
        openEditProfile();

        // A 900x600 picture from the library ends as a 500x500 square in storage
        File picked = File.createTempFile("picked", ".png");
        writeImage(picked, 900, 600, Bitmap.CompressFormat.PNG);
        // Photo slots are found by their tag, which is the slot index as text.
        imageButton(1).performClick();
        idle();
        clickInSheet("Choose from library");
        // The library pick starts as a chooser for result; answering it with the file Uri sends
        // the app on to cropping.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The in-memory list already holds the summary image, so the upload is complete when the
        // list holds two.
        String first = cropAndUpload(2);
        // Only the uploaded photo is in user_profile images; the summary image is not part of that
        // list.
        assertEquals(Arrays.asList(first), get("user_profile/" + ME + "/images"));
        // The 900x600 source ends 500x500, while the 400x700 camera photo below ends 400x400 and
        // is not enlarged.
        assertSize(first, 500, 500);

        ((EditText) activity.findViewById(R.id.bio_edit_text)).setText("Jazz and long walks");
        activity.findViewById(R.id.save_button).performClick();
        idle();
        assertTrue(current() instanceof ProfileFragment);
        assertEquals("Jazz and long walks", get("user_profile/" + ME + "/bio"));

        // Remove it through its action sheet: gone from the profile and from storage
        openEditProfile();
        imageButton(1).performClick();
        idle();
        clickInSheet("Remove photo");
        idle();
        // Removal leaves only the summary image in memory, and the database list disappears once
        // it is empty.
        assertEquals(1, SparkerSingleton.getInstance().currentUserProfile.images.size());
        assertNull(get("user_profile/" + ME + "/images"));
        assertFalse(storedFile(first).exists());

        // A 400x700 camera photo is cropped square and not scaled up
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        imageButton(1).performClick();
        idle();
        clickInSheet("Take photo");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The app names the file the camera should write. The test writes a JPEG there itself,
        // then reports success with no result data.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(new File(output.getPath()), 400, 700, Bitmap.CompressFormat.JPEG);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Again two images once it is done: the removed photo is gone and the summary image is
        // still first.
        String second = cropAndUpload(2);
        assertEquals(Arrays.asList(second), get("user_profile/" + ME + "/images"));
        assertSize(second, 400, 400);
    }

    /**
     * Opens the user's own profile from the menu, then its edit button, and checks that the edit
     * screen is on top.
     */
    private void openEditProfile() {
        activity.findViewById(R.id.menu_profile_button).performClick();
        idle();
        current().getView().findViewById(R.id.edit_button).performClick();
        idle();
        assertTrue(current() instanceof EditProfileFragment);
    }

    private View imageButton(int index) {
        // Finds the photo slot whose tag is its index as a string, for example "1" for slot 1.
        return current().getView().findViewWithTag(String.valueOf(index));
    }

    private void clickInSheet(String title) {
        // Uses the first ActionSheet among the fragments; its rows are Buttons inside the dialog's
        // content view, matched by title.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ActionSheet) {
                ViewGroup column = (ViewGroup) ((ActionSheet) fragment).getDialog().findViewById(android.R.id.content);
                clickText(column, title);
                idle();
                return;
            }
        }
        // Reached when no action sheet is showing.
        throw new AssertionError("no action sheet");
    }

    /**
     * Depth-first search for the first Button whose text equals the given text. It returns
     * performClick's result, true when a click listener ran, and false when no such button exists.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Runs the crop activity that the app started, hands its result back and waits for the upload
    private String cropAndUpload(int photos) throws Exception {
        // The app started the crop activity for result. The test builds it from the same intent,
        // presses its Crop button and hands its result intent back to the app.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        Activity cropActivity = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        assertTrue(clickText(cropActivity.getWindow().getDecorView(), "Crop"));
        assertEquals(Activity.RESULT_OK, shadowOf(cropActivity).getResultCode());
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropActivity).getResultIntent());
        List<String> images = SparkerSingleton.getInstance().currentUserProfile.images;
        // Waits for the upload to add the photo; the new path is then the last entry, at index
        // photos - 1.
        idleUntil(() -> images.size() == photos);
        return images.get(photos - 1);
    }

    private static File storedFile(String path) {
        // Paths such as /user_images/... resolve under the directory given by the
        // firebase.storage.dir system property.
        return new File(System.getProperty("firebase.storage.dir"), path);
    }

    private static void assertSize(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header for width and height, without decoding the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(storedFile(path).getPath(), options);
        // Compared as WxH text, so a failure shows both dimensions at once.
        assertEquals(width + "x" + height, options.outWidth + "x" + options.outHeight);
    }

    private static void writeImage(File file, int width, int height, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid opaque colour is enough, since only the size is checked.
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 applies to JPEG; PNG is lossless and ignores it.
            bitmap.compress(format, 90, out);
        }
    }

    // The device's media provider, as far as the camera intent needs it: a scanned file keeps its file: Uri
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * The remaining operations do nothing and return null or 0.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
