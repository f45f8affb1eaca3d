/*
 * Shows the user's stored profile picture, lets them pick a new photo, and uploads it to the
 * server. Tapping the picture first checks storage permission, asking for it if needed, and then
 * opens a single-photo picker. The picker result comes back through onActivityResult, where Glide
 * loads the photo into the view. As it loads, a 128 by 128 base64 copy is stored in
 * mScaledProfileImage, which doImageUpdate reads when OK is pressed. So a pick must finish loading
 * before OK, or the upload is refused with a failure alert.
 */
package com.teldelio.khanbi.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.api.ServerResponse;
import com.teldelio.khanbi.base.RoundedCornerDialog;
import com.teldelio.khanbi.entities.ResponseParameters;
import com.teldelio.khanbi.interfaces.ValueCallback;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.service.UserService;
import com.teldelio.khanbi.utils.BitmapUtils;
import com.teldelio.khanbi.utils.RequestKeys;
import com.teldelio.khanbi.utils.Utils;
import com.teldelio.khanbi.views.CircleImageView;

import droidninja.filepicker.FilePickerBuilder;

import java.util.ArrayList;
import java.util.List;

public class ProfileImageDialog extends RoundedCornerDialog implements View.OnClickListener {

    private static final String TAG = ProfileImageDialog.class.getSimpleName();
    private static final int REQUEST_CODE_IMAGE_PICKER = 633;
    /**
     * Request code matched in onRequestPermissionsResult to reopen the picker after a grant.
     */
    private static final int REQUEST_STORAGE_PERMISION = 634;

    /**
     * Shows the stored picture, acts as the tap target for picking, and is the Glide target for
     * the new photo.
     */
    private CircleImageView mProfileImageView;
    /**
     * May be null; it is notified only after the server returns code 0.
     */
    private ProfileImageDialogListener mProfileImageDialogListener;
    /**
     * Base64 of the 128 by 128 bitmap; stays null until a picked photo finishes loading and is
     * replaced by each later pick.
     */
    private String mScaledProfileImage;

    /**
     * Arguments are empty; the listener is set through the setter and is a plain field, so it is
     * not kept when the fragment is recreated.
     */
    public static ProfileImageDialog newInstance() {
        Bundle args = new Bundle();
        ProfileImageDialog fragment = new ProfileImageDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    public ProfileImageDialog setProfileImageDialogListener(ProfileImageDialogListener listener) {
        this.mProfileImageDialogListener = listener;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_change_profile_image, container, false);

        view.findViewById(R.id.profilePic).setOnClickListener(this);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);
        view.findViewById(R.id.ok_button).setOnClickListener(this);

        mProfileImageView = (CircleImageView) view.findViewById(R.id.profilePic);

        // Any exception while loading the stored picture is only printed, so the dialog still
        // opens.
        try {
            loadProfilePic();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return view;
    }

    /**
     * A null stored value leaves the view as inflated, and a string that fails to decode falls
     * back to profile_icon.
     */
    private void loadProfilePic() {

        String profileImage = Utils.getProfileIconBytes(getActivity());

        if (profileImage != null) {

            Bitmap lProfileBitmap = Utils.convertBase64ToBitmap(profileImage);

            if (lProfileBitmap != null) {

                Logger.d(TAG, "Image decoded to bitmap");

                mProfileImageView.setImageBitmap(lProfileBitmap);

            }
            else {
                Logger.d(TAG, "Failed to decode image to bitmap");
                mProfileImageView.setImageResource(R.drawable.profile_icon);
            }

        }
        else {
            Logger.d(TAG, "Profile image not found");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok_button:
                doImageUpdate();
                break;
            case R.id.cancel_button:
                dismiss();
                break;
            case R.id.profilePic:

                // With permission held the picker opens at once; otherwise it opens from
                // onRequestPermissionsResult only if the user grants it.
                if (hasReadPermissions()) {
                    openSelectionDialog();
                } else {

                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                    requestPermissions(permissions, REQUEST_STORAGE_PERMISION);

                }

                break;

        }
    }

    /**
     * One photo at most and no preselection; pickPhoto(this) sends the result back to this
     * fragment's onActivityResult.
     */
    private void openSelectionDialog() {

        FilePickerBuilder.getInstance()
                .setMaxCount(1)
                .setActivityTheme(R.style.PickerTheme)
                .setSelectedFiles(new ArrayList<String>())
                .pickPhoto(this);

    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE, the same permission onClick requests.
     */
    private boolean hasReadPermissions() {
        return ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked; a denial or an empty result does nothing, and
        // the user can tap the picture again.
        if(requestCode == REQUEST_STORAGE_PERMISION && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            openSelectionDialog();
        }
    }

    private void doImageUpdate() {
        // Null means no picked photo has finished loading, so a failure alert is shown with an
        // empty detail.
        if(mScaledProfileImage != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.uploading_picture));
            builder.setMessage(getString(R.string.please_wait));
            // Not cancelable, so the user waits until one of the callbacks below closes it.
            builder.setCancelable(false);

            final AlertDialog dialog = builder.show();

            // Each callback closes the progress dialog first, so it never stays open, whatever the
            // outcome.
            new UserService(getActivity(), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value, RequestKeys requestKey) throws Exception {
                    dialog.dismiss();
                    Logger.d(TAG, "Response: "+value);
                    // Responses for other request keys are ignored after the progress dialog
                    // closes.
                    if(requestKey == RequestKeys.CHANGE_USER_IMAGE) {
                        ServerResponse response = new ServerResponse(value);

                        // Only code 0 counts as success: the listener gets a bitmap decoded back
                        // from the uploaded base64 and the dialog closes.
                        if(response.getCode() == 0) {
                            if(mProfileImageDialogListener != null) {
                                mProfileImageDialogListener.onProfileImageUpdated(BitmapUtils.base64ToBitmap(mScaledProfileImage));
                            }
                            dismiss();
                        }

                        Logger.d(TAG, "Server response : "+response);

                        // Shown for every code, using the response's own message and success flag.
                        showAlertMessage(response.getStatusMessage(getActivity()), response.isSuccessful());
                    }
                }

                @Override
                public void onReceiveValue(String value, RequestKeys requestKey, ResponseParameters responseParameters) throws Exception {
                    // This variant only closes the progress dialog and shows no alert.
                    dialog.dismiss();
                }

                @Override
                public void onReceiveError(String error, RequestKeys requestKey) throws Exception {
                    dialog.dismiss();
                    // The error text is formatted into the change_image_failed string.
                    showAlertMessage(String.format(getString(R.string.change_image_failed), error), false);
                }
            }).imageUpdate(mScaledProfileImage).execute(true);

        }
        else {
            showAlertMessage(String.format(getString(R.string.change_image_failed), ""), false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only request code 233 is handled; other codes fall through silently.
            case 233:

                if (resultCode == Activity.RESULT_OK && data != null) {
                    List<String> photoPaths = new ArrayList<>();
                    photoPaths.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));

                    Logger.d(TAG, "Picked images: " + photoPaths.size());

                    // An empty selection leaves the preview and mScaledProfileImage unchanged.
                    if (photoPaths.size() > 0) {

                        // The listener keeps a base64 copy of the resized bitmap for upload
                        Glide.with(getActivity())
                                .load(photoPaths.get(0))
                                .asBitmap()
                                .override(128, 128)
                                .listener(new RequestListener<String, Bitmap>() {
                                    @Override
                                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                        // Returning false keeps Glide's default failure handling,
                                        // and mScaledProfileImage keeps its previous value.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                                        // override only asks Glide for a size; this forces exactly
                                        // 128 by 128, so a 128 by 96 result would be stretched,
                                        // not cropped, with filtering off.
                                        Bitmap scaled = Bitmap.createScaledBitmap(resource, 128, 128, false);

                                        if(scaled != null) {
                                            mScaledProfileImage = BitmapUtils.bitmapToBase64(scaled);
                                        }

                                        // Returning false lets Glide still put the bitmap into
                                        // mProfileImageView, so the preview matches what will be
                                        // uploaded.
                                        return false;
                                    }
                                })
                                .into(mProfileImageView);

                    }

                }

                break;
        }
    }

    /**
     * Implemented by the caller to receive the new picture after a successful upload.
     */
    public interface ProfileImageDialogListener {
        void onProfileImageUpdated(Bitmap image);
    }
}
