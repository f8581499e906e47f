/*
 * Lets the signed-in user edit their profile photos and bio, working directly on the current
 * profile held by SparkerSingleton. A grid of photo slots mirrors that profile's list of image
 * paths. Tapping a filled slot offers removal, which deletes the file from Firebase Storage.
 * Tapping an empty slot offers the camera or the gallery; the chosen image then goes through a
 * fixed-ratio crop, is uploaded to Firebase Storage, and its path is appended to the profile.
 * refreshImages redraws the grid after setup, each deletion and each upload. On save, the bio is
 * written to the profile and the fragment either pops back or, on first launch, moves on to
 * settings.
 */
package co.syraria.Tung.Fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.syraria.Tung.Activities.MainActivity;
import co.syraria.Tung.R;
import co.syraria.Tung.Services.SparkerSingleton;
import co.syraria.Tung.UI.SquareImageButton;
import co.syraria.Tung.UI.SquareImageView;

import com.baoyz.actionsheet.ActionSheet;
import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Expects to sit inside MainActivity: several paths cast getActivity() to it, and the save button
 * calls through mActivity, which is only set when the host is a MainActivity.
 */
public class EditProfileFragment extends Fragment {

    private MainActivity mActivity;

    /**
     * Filled in grid order alongside gridImageViews, so index i in either list is the same grid
     * cell and the same position in the profile's image list.
     */
    private ArrayList<SquareImageButton> imageButtons = new ArrayList<>();
    private EditText bioEditText;
    /**
     * Used as the request code for both the camera intent and the gallery intent; onActivityResult
     * tells the two apart by outputFileURI, not by this code.
     */
    private int PICK_IMAGE_REQUEST = 1;
    ArrayList<SquareImageView> gridImageViews = new ArrayList<>();
    /**
     * Set to the temp file when the camera is chosen and cleared to null when the gallery is
     * chosen; a non-null value makes onActivityResult crop this file instead of the result
     * intent's data.
     */
    private Uri outputFileURI;

    /**
     * Must be set before the view is created, because onCreateView reads it to relabel the save
     * button, hide cancel and route save to SettingsFragment.
     */
    public boolean isFirstLaunch = false;

    /**
     * Held as a field so the upload callbacks in uploadImage can update and dismiss the bar that
     * onActivityResult creates.
     */
    private KProgressHUD uploadProgressHUD;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);

        // Logout if we don't have a profile
        if (SparkerSingleton.getInstance().currentUserProfile == null) {
            ((MainActivity) getActivity()).logout();
        }

        else {

            // Setup the profile grid
            GridLayout imagesGridLayout = (GridLayout) view.findViewById(R.id.profile_images_grid_layout);

            // Get each individual cell in the grid and store a references to the ImageView and Button inside
            // and set the image to the image found in the current UserProfile (if any)
            for (int i = 0; i < imagesGridLayout.getChildCount(); i++) {
                // Each grid cell is a RelativeLayout whose first child is the image and whose
                // second child is the button; a cell laid out any other way would make these casts
                // throw.
                SquareImageView imageView = (SquareImageView) ( (RelativeLayout) imagesGridLayout.getChildAt(i)).getChildAt(0);
                SquareImageButton imageButton = (SquareImageButton) ( (RelativeLayout) imagesGridLayout.getChildAt(i)).getChildAt(1);
                imageButton.setOnClickListener(imageViewClickListener);
                imageButtons.add(imageButton);
                gridImageViews.add(imageView);
            }
            // Runs only after both lists are complete, since refreshImages indexes them by slot.
            refreshImages();

            // Setup the form with their current profile
            TextView bioHeading = (TextView)view.findViewById(R.id.bio_heading_label);
            bioHeading.setText(String.format(getString(R.string.profile_aboutheading), SparkerSingleton.getInstance().currentUserProfile.name));

            bioEditText = (EditText)view.findViewById(R.id.bio_edit_text);
            bioEditText.setText(SparkerSingleton.getInstance().currentUserProfile.bio);

            // Setup cancel button
            Button cancelButton = (Button)view.findViewById(R.id.cancel_button);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // TODO: Maybe check if they have changed anything at all
                    // TODO: Should it return to the last view (i.e swipecards vs profile page)?
                    if (validateInput()) {
                        // Cancel discards only the bio edit; photo deletions and uploads have
                        // already changed the profile by this point.
                        getFragmentManager().popBackStack();
                    }
                }
            });

            // Setup save button
            Button saveButton = (Button)view.findViewById(R.id.save_button);

            //If on first launch, title should be 'Next'
            if (isFirstLaunch){
                saveButton.setText(getString(R.string.all_next));
                cancelButton.setVisibility(View.GONE);
            }

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (validateInput()) {
                        // Update the fields from the form
                        SparkerSingleton.getInstance().currentUserProfile.setBio(bioEditText.getText().toString());

                        // Rebuild image cache
                        // TODO: Make this only happen if image changed?
                        mActivity.swipeFragment.resaveLocalProfilePicture();

                        if (isFirstLaunch){
                            //if editing profile for first launch, go to settings fragment
                            SettingsFragment settingsFragment = new SettingsFragment();
                            settingsFragment.isFirstLaunch = true;

                            FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();

                            // Added to the back stack so pressing back from settings returns to
                            // this fragment.
                            fragTransaction.replace(R.id.layout, settingsFragment);
                            fragTransaction.addToBackStack("show_settings_fragment");
                            // commitAllowingStateLoss lets the replace run even after the
                            // activity's state has been saved, at the cost of the transaction
                            // possibly not being restored.
                            fragTransaction.commitAllowingStateLoss();

                        }else{
                            // Save changes
                            // TODO: Should it return to the last view (i.e swipecards vs profile page)?
                            getFragmentManager().popBackStack();
                        }

                    }
                }
            });

        }

        return view;

    }



    //Image Buttons
    private View.OnClickListener imageViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Each button's tag is a numeric string naming its slot, and a slot below the current
            // image count holds a photo. Example: with 2 images, tag "1" opens the removal sheet
            // and tag "3" opens the add sheet.
            int index = Integer.parseInt((String)view.getTag());

            if(index < SparkerSingleton.getInstance().currentUserProfile.images.size()) {
                Log.d("SparkerDebug", "Clicked existing image");
                showProfileImageActionSheetExisting(index);
            }

            else {
                // The add sheet is shown straight after this call, without waiting for the
                // permission result.
                requestPermissions();
                Log.d("SparkerDebug", "Clicked blank image");
                showProfileImageActionSheetNew(index);
            }
        }
    };

    //Action sheet offering to remove an existing image
    private void showProfileImageActionSheetExisting(int index) {

        // Create the action sheet
        ActionSheet.Builder builder = ActionSheet.createBuilder(getContext(), getFragmentManager());
        builder.setCancelButtonTitle(getString(R.string.all_cancel));
        builder.setOtherButtonTitles(getString(R.string.editprofile_removephoto));
        builder.setCancelableOnTouchOutside(true);
        builder.setListener(existingListener);
        // The slot index travels on the sheet's tag so existingListener can recover which image to
        // remove.
        builder.setTag("" + index);
        builder.show();

    }


    //Action sheet offering to take or pick a new image
    private void showProfileImageActionSheetNew(int index) {

        // Create the action sheet
        ActionSheet.Builder builder = ActionSheet.createBuilder(getContext(), getFragmentManager());
        builder.setCancelButtonTitle(getString(R.string.all_cancel));
        // Order matters: newListener treats button 0 as the camera and any other index as the
        // gallery.
        builder.setOtherButtonTitles(getString(R.string.editprofile_takephoto),
                getString(R.string.editprofile_photolibrary));

        builder.setCancelableOnTouchOutside(true);
        builder.setListener(newListener);
        builder.show();

    }


    //Listener for action sheet on the new image button
    private ActionSheet.ActionSheetListener newListener = new ActionSheet.ActionSheetListener() {

        @Override
        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

        }

        @Override
        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
            // TODO: Check if allowed, reject the image if not?
            // TODO: Loading cursor + disable button? (or just disable both)

            if (index == 0) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File outputDir = getContext().getExternalCacheDir(); // context being the Activity pointer

                try {
                    ((MainActivity)getActivity()).mShowingCamera = true;
                    // The camera writes to this temp file in the external cache dir; its Uri is
                    // kept in outputFileURI because onActivityResult reads the photo from there
                    // rather than from the result intent.
                    File outputFile = File.createTempFile("tempphoto", "jpg", outputDir);
                    // TODO: Rotate view if in portrait?
                    outputFileURI = Uri.fromFile(outputFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileURI);
                    startActivityForResult(takePictureIntent, PICK_IMAGE_REQUEST);
                } catch (IOException e) {
                    ((MainActivity)getActivity()).mShowingCamera = false;
                    e.printStackTrace();
                }
            }

            else {
                ((MainActivity)getActivity()).mShowingCamera = true;
                // Forget any earlier camera photo so the picked image is used
                outputFileURI = null;
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
            }

        }
    };

    // Listener for action sheet on the existing image button
    private ActionSheet.ActionSheetListener existingListener = new ActionSheet.ActionSheetListener() {

        @Override
        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

        }

        @Override
        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
            // TODO: Confirmation and disable the button
            int buttonIndex = Integer.parseInt(actionSheet.getTag());
            // Looks up the path by slot index; deleteImage then removes it from the list by value,
            // so a duplicated path would lose its first occurrence.
            String imageLocation = SparkerSingleton.getInstance().currentUserProfile.images.get(buttonIndex);
            deleteImage(imageLocation);
        }
    };

    private void deleteImage(String imagePath){
        KProgressHUD progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .show();

        ArrayList<String> images = SparkerSingleton.getInstance().currentUserProfile.images;
        // The path leaves the profile's list before the remote delete starts, so the profile
        // changes even if the storage delete later fails.
        images.remove(imagePath);
        // Receives the same list object that was just changed in place.
        SparkerSingleton.getInstance().currentUserProfile.setImages(images);
        StorageReference deleteReference = FirebaseStorage.getInstance().getReference().child(imagePath);

        deleteReference.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // onComplete runs on success and on failure alike, so the grid is redrawn and the
                // spinner dismissed either way.
                refreshImages();

                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
            }
        });

    }


    /**
     * Passed with the permission request, which goes through the activity; the override below only
     * forwards to super.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private boolean validateInput() {
        return true;
    }

    private void requestPermissions() {

        // Check if we already have permission
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Request the permissions
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                PERMISSION_REQUEST_CODE);
    }

    //Photo selection/cropping

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Camera and gallery results share this request code. Example: after the camera,
        // outputFileURI names the temp file and that file is cropped; after the gallery it is
        // null, so data.getData() is cropped instead. A RESULT_OK with neither leaves the flag
        // unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {

            if (outputFileURI != null)    {
                ((MainActivity)getActivity()).mShowingCamera = true;    // true for crop window
                // Crops at a fixed aspect ratio and scales the result to fit inside 500 by 500
                // pixels; the cropped image returns to this fragment under
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(outputFileURI)
                        .setGuidelines(CropImageView.Guidelines.OFF)
                        .setFixAspectRatio(true)
                        .setRequestedSize(500, 500, CropImageView.RequestSizeOptions.RESIZE_INSIDE)     // Limit image size to conserve storage
                        .start(getContext(), this);
            }

            else if (data != null && data.getData() != null) {
                CropImage.activity(data.getData())
                        .setGuidelines(CropImageView.Guidelines.OFF)
                        .setFixAspectRatio(true)
                        .setRequestedSize(500, 500, CropImageView.RequestSizeOptions.RESIZE_INSIDE)     // Limit image size to conserve storage
                        .start(getContext(), this);
                ((MainActivity)getActivity()).mShowingCamera = true;    // true for crop window
            }
        }

        // Once the user is finished picking/cropping the image
        else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            // The crop result is a local file, so its path is taken straight from the Uri.
            Uri uri = CropImage.getActivityResult(data).getUri();

            // Created before the upload starts so the progress listener has a bar to update;
            // auto-dismiss is off, so only the failure and success callbacks close it.
            uploadProgressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.BAR_DETERMINATE)
                    .setMaxProgress(100)
                    .setAutoDismiss(false)
                    .show();

            ((MainActivity)getActivity()).mShowingCamera = false;     // false for crop window

            // Upload the image to Firebase
            File image = new File(uri.getPath());
            uploadImage(image);

        }

        else {
            ((MainActivity)getActivity()).mShowingCamera = false;
            // Reached on a cancelled pick or crop and on any other request code, and each of these
            // lowers the camera flag.
            Log.d("SparkerDebug", "Something went wrong picking image!");
        }
    }

    private void uploadImage(File image) {

        // Nothing is uploaded when no profile is loaded.
        if (SparkerSingleton.getInstance().currentUserProfile != null) {

            Uri file = Uri.fromFile(image);

            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType("image/jpeg")
                    .build();

            // Each upload gets a fresh random name under user_images/<userID>/, so repeat uploads
            // from the same user land at distinct paths.
            final StorageReference ref = FirebaseStorage.getInstance().getReference().child("user_images/")
                    .child(SparkerSingleton.getInstance().currentUserProfile.userID + "/")
                    .child(UUID.randomUUID().toString());

            UploadTask uploadTask = ref.putFile(file, metadata);

            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.d("SparkerDebug", "Upload task failed!");

                    // Dismiss the progress bar
                    if (uploadProgressHUD != null && uploadProgressHUD.isShowing()) {
                        uploadProgressHUD.dismiss();
                    }
                }

            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    // Stores the storage path rather than a download URL; refreshImages and
                    // deleteImage both resolve this path against the storage root.
                    SparkerSingleton.getInstance().currentUserProfile.addImage(ref.getPath());
                    refreshImages();

                    // Dismiss the progress bar
                    if (uploadProgressHUD != null && uploadProgressHUD.isShowing()) {
                        uploadProgressHUD.dismiss();
                    }
                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    if (uploadProgressHUD != null) {
                        // Percent of bytes sent, truncated to an int: 250,000 of 1,000,000 bytes
                        // gives 25.0, shown as 25.
                        Double progress = 100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount();
                        uploadProgressHUD.setProgress(progress.intValue());
                    }
                }
            });

        }

    }

    // TODO: This should be asynchronous
    private void refreshImages() {

        ArrayList<String> userImages = SparkerSingleton.getInstance().currentUserProfile.images;

        int numImageViews = gridImageViews.size();

        for (int i = 0; i < numImageViews; i++) {
            SquareImageView imageView = gridImageViews.get(i);
            Context theContext = this.getContext();
            // A slot gets a photo only when the profile has an image at that index and the
            // fragment still has a context; otherwise it is cleared and shows the plus icon.
            if (userImages.size() > i && theContext != null) {
                Glide.with(theContext)
                        .using(new FirebaseImageLoader())
                        .load(FirebaseStorage.getInstance().getReference().child(userImages.get(i)))
                        .placeholder(R.drawable.placeholder)
                        .into(imageView);
                // The cross marks a filled slot visually; the click listener decides between
                // removal and adding by image count, not by this icon.
                imageButtons.get(i).setImageResource(R.drawable.icon_cross);
            }
            else {
                imageView.setImageDrawable(null);
                imageButtons.get(i).setImageResource(R.drawable.icon_plus);
            }
        }

    }


    //Both overloads, so mActivity is set on older API levels too
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity){
            mActivity = (MainActivity)context;
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity){
            mActivity = (MainActivity)activity;
        }

    }
}
