/*
 * Edits the profile: first name, last name, email, help number and picture. The form is prefilled
 * from the User passed under the "user" argument, while the picture comes from the user kept in
 * SharedPreferencesUtils. Tapping the picture opens a camera or gallery dialog. The chosen image
 * returns through onActivityResult, goes through a UCrop crop, is shown compressed and is kept as
 * profileImageFile. Save sends the four text fields and that file in one upload request. A
 * successful reply shows a toast and goes back.
 */
package com.cylenex.moveit.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.androidnetworking.error.ANError;
import com.iceteck.silicompressorr.SiliCompressor;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.cylenex.moveit.R;
import com.cylenex.moveit.interfaces.ConnectionDelegate;
import com.cylenex.moveit.model.User;
import com.cylenex.moveit.netwok.DataLoader;
import com.cylenex.moveit.netwok.URLs;
import com.cylenex.moveit.ui.widget.GeneralAppBar;
import com.cylenex.moveit.util.MediaUtils;
import com.cylenex.moveit.util.PermissionsUtils;
import com.cylenex.moveit.util.SharedPreferencesUtils;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class ProfileEditFragment extends Fragment implements ConnectionDelegate {

    private View inflatedView;
    private GeneralAppBar gabProfileEdit;
    private User user;
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etEmail;
    private EditText etHelpNumber;
    private ImageView ivProfileImage;
    private Button btnSave;
    /**
     * Null until a crop finishes without error. Save sends whatever this holds, so a save without
     * a new picture passes null.
     */
    private File profileImageFile;
    private KProgressHUD progressHUD;

    public ProfileEditFragment() {
    }

    public static ProfileEditFragment newInstance(Bundle bundle) {
        ProfileEditFragment fragment = new ProfileEditFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // ProfileFragment's edit button fills this key. It stays null when there are no
            // arguments, and then the fields are left empty.
            user = (User) getArguments().getSerializable("user");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (inflatedView == null) {
            inflatedView = inflater.inflate(R.layout.fragment_profile_edit, container, false);
            init();
        }
        return inflatedView;
    }

    private void init() {
        gabProfileEdit = inflatedView.findViewById(R.id.gab_profile_edit);
        etFirstName = inflatedView.findViewById(R.id.et_first_name);
        etLastName = inflatedView.findViewById(R.id.et_last_name);
        etEmail = inflatedView.findViewById(R.id.et_email);
        etHelpNumber = inflatedView.findViewById(R.id.et_help_number);
        ivProfileImage = inflatedView.findViewById(R.id.iv_profile_image);
        btnSave = inflatedView.findViewById(R.id.btn_save);

        gabProfileEdit.getTvTitle().setText(getString(R.string.edit_profile));
        gabProfileEdit.getLeftImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        if (user != null) {
            etEmail.setText(user.getEmail());
            etFirstName.setText(user.getFirstname());
            etLastName.setText(user.getLastname());
            etHelpNumber.setText(user.getHelpMobile());

            // The image URL is read from the user last saved with SharedPreferencesUtils.saveUser,
            // not from the argument.
            Picasso.with(getActivity()).load(SharedPreferencesUtils.getUser().getImage()).into(ivProfileImage, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    // If the URL fails, the default profile icon is shown while the screen is up.
                    if (getActivity() != null)
                        ivProfileImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_profile));
                }
            });
        }

        ivProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on each tap of the picture. It closes only when the chosen
                // source is actually opened.
                final Dialog dialog = new Dialog(getActivity(), R.style.PopupStyle);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                if (dialog.getWindow() != null)
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_gallery_camera);
                dialog.show();

                dialog.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without permission the dialog stays open and the request uses code 20.
                        // This branch does not open the camera itself, so the camera needs another
                        // tap after permission is granted.
                        if (PermissionsUtils.checkCameraPermissions(getActivity())) {
                            MediaUtils.openCamera(ProfileEditFragment.this, getActivity());
                            dialog.dismiss();
                        } else {
                            String[] PERMISSIONS_CAMERA = {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA
                            };
                            requestPermissions(PERMISSIONS_CAMERA,
                                    20);
                        }
                    }
                });

                dialog.findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The gallery path works the same way, but it checks storage permission
                        // and requests it under code 400.
                        if (PermissionsUtils.checkStoragePermissions(getActivity())) {
                            MediaUtils.openGallery(ProfileEditFragment.this);
                            dialog.dismiss();
                        } else {
                            String[] PERMISSIONS_STORAGE = {
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            };
                            requestPermissions(PERMISSIONS_STORAGE,
                                    400);
                        }
                    }
                });
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds a new HUD. The field keeps only the latest one, which the
                // callbacks dismiss, so one left from an earlier tap is dismissed here first.
                if (progressHUD != null) progressHUD.dismiss();
                progressHUD = KProgressHUD.create(getActivity())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel(getString(R.string.processing_your_request))
                        .setMaxProgress(100)
                        .show();
                // The keys are the field names the update endpoint receives. The text is sent as
                // typed, with no trimming or checks.
                HashMap<String, String> map = new HashMap<>();

                map.put("firstname", etFirstName.getText().toString());
                map.put("lastname", etLastName.getText().toString());
                map.put("email", etEmail.getText().toString());
                map.put("helpnumber", etHelpNumber.getText().toString());
                // One request carries both the fields and profileImageFile. Its reply lands in the
                // connection callbacks below.
                DataLoader.uploadRequest(URLs.UpdateProfile.getLink(), map, profileImageFile,
                        ProfileEditFragment.this);
            }
        });
    }

    @Override
    public void onConnectionError(int responseCode, String message) {
        if (progressHUD != null) progressHUD.dismiss();
        if (getActivity() != null)
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectionError(ANError error) {
        if (progressHUD != null) progressHUD.dismiss();
        if (getActivity() != null)
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionSuccess(JSONObject response) {
        if (progressHUD != null) progressHUD.dismiss();
        // Both the toast and going back need the activity, so a reply after detach only dismisses
        // the HUD.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, which leaves the preview and profileImageFile
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // photo taken with the camera
                case 1:
                    // The camera result's Intent is not used. The crop source is the static
                    // MediaUtils.photoURI.
                    MediaUtils.startCrop(ProfileEditFragment.this, MediaUtils.photoURI, getActivity());
                    break;
                // image picked from the gallery
                case 0:
                    // The picked image's URI comes from the result Intent.
                    MediaUtils.startCrop(ProfileEditFragment.this, data.getData(), getActivity());
                    break;
                case UCrop.REQUEST_CROP:
                    // UCrop.getOutput reads the cropped image's URI from the result Intent.
                    final Uri uri = UCrop.getOutput(data);
                    try {
                        // The compressed bitmap is only for the preview, while the upload uses the
                        // cropped file at the URI's path. If compression throws, the file
                        // assignment below is skipped, so profileImageFile keeps its earlier
                        // value.
                        Bitmap bitmap = SiliCompressor.with(getActivity())
                                .getCompressBitmap(uri.toString());
                        ivProfileImage.setImageBitmap(bitmap);
                        profileImageFile = new File(uri.getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
