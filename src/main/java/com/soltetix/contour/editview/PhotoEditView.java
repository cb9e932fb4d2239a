/*
 * Lets the user attach one photo to an entry, from a camera activity or from the device gallery,
 * and shows it with a delete control. The container holds either the button column or the photo
 * preview, never both. showPhoto swaps the buttons out for the image, and the confirm dialog's
 * delete swaps them back and clears photoData. Static helpers start activities for result on the
 * EditviewActivity, with request code 2 for the camera and 200 for the gallery; the resulting file
 * name is shown only when passed back into showPhoto or restorePhoto. Permission requests use code
 * 1 for the camera and 2 for storage.
 */
package com.soltetix.contour.editview;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.R;

import app.analytics.AnalyticsProxy;
import app.model.NoteRecord;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.PermissionHelper;

import java.io.File;
import java.util.List;

public class PhotoEditView extends EditScrollView {

	/**
	 * Holds the photo's file name as its text. It is created on the first show or restore, and a
	 * delete empties it rather than nulling it.
	 */
	NoteRecord photoData;
    Context context;
    File photoFile;
	LinearLayout container;
    OnyxTextView takePhotoButton;
    OnyxTextView addPhotoButton;
    LinearLayout buttonLayout;
    private UiMetrics screenMetrics;
    boolean photoPending = false;
    /**
     * Shared by all instances; openCustomCamera sets it and always leaves it null after releasing
     * the instance it opened.
     */
    private static Camera camera;

    public PhotoEditView(final Context context) {
    	super(context);
        this.context = context;
        container = new LinearLayout(context);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params1);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);

        buttonLayout = new LinearLayout(context);
        FrameLayout.LayoutParams params7 = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        buttonLayout.setLayoutParams(params7);
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        // The top padding uses the integer resource as raw pixels, unlike the base class paddings,
        // which go through dp conversion.
        buttonLayout.setPadding(0, getResources().getInteger(R.integer.edit_photobutton_top_margin), 0, 0);
        LinearLayout photoButton = new LinearLayout(context);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                contentWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        photoButton.setLayoutParams(params2);
        photoButton.setGravity(Gravity.CENTER);
        photoButton.setBackground(getResources().getDrawable(R.drawable.editview_styleguide_graybtn));

        takePhotoButton = new OnyxTextView(context);
        takePhotoButton.setFontName("avenir-roman.otf");
        takePhotoButton.setText(getResources().getString(R.string.editviewtakephotobtn));
        takePhotoButton.setTextColor(getContext().getResources().getColor(R.color.editview_button_textcolor));
        takePhotoButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_addbutton_fontsize));
        takePhotoButton.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The left margin sets the label apart from the camera icon added before it.
        params3.setMargins(verticalPadding * 2, 0, 0, 0);
        takePhotoButton.setLayoutParams(params3);

        screenMetrics = UiMetrics.getInstance(context);
        // The camera icon is sized as a fraction of the screen: on 1080 × 1920 it is 75 × 49
        // pixels.
        int cameraWidth = (int) (screenMetrics.getScreenWidth() * 0.07);
        int cameraHeight = (int) (screenMetrics.getScreenHeight() * 0.026);

        ImageView cameraView = new ImageView(context);
        cameraView.setImageDrawable(getResources().getDrawable(
                R.drawable.camera_image));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cameraWidth, cameraHeight);

        cameraView.setLayoutParams(params);
        // The whole row, icon and label, is the click target.
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsProxy.sendEventWithProperties(getContext(),"ListView","EditEntry","Photo > TakePhoto");

                // On a device without a camera, nothing happens.
                if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

                    PermissionHelper permissionHelper = PermissionHelper.getInstance((EditviewActivity) context);
                    // The custom camera opens only when the permission is granted and the shared
                    // camera field is set. Otherwise camera permission is requested with code 1.
                    if(permissionHelper.isPermissionGranted(Manifest.permission.CAMERA ) && camera != null){
                        openCustomCamera((context));
                    }
                    else{
                        permissionHelper.requestPermissions((EditviewActivity) context, 1, Manifest.permission.CAMERA);
                    }
                }
            }
        });

        addPhotoButton = new OnyxTextView(context);
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(contentWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        params4.topMargin = getResources().getInteger(R.integer.edit_photobutton_bottom_margin);
        addPhotoButton.setLayoutParams(params4);
        addPhotoButton.setFontName("avenir-roman.otf");
        addPhotoButton.setBackground(getResources().getDrawable(R.drawable.editview_styleguide_graybtn));
        // The two leading spaces are part of the label text.
        addPhotoButton.setText("  "+getResources().getString(R.string.editviewaddphotobtn));
        addPhotoButton.setTextColor(getContext().getResources().getColor(R.color.editview_button_textcolor));
        addPhotoButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.edit_addbutton_fontsize));
        addPhotoButton.setGravity(Gravity.CENTER);
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsProxy.sendEventWithProperties(getContext(),"ListView","EditEntry","Photo > Library");
                PermissionHelper permissionHelper = PermissionHelper.getInstance((EditviewActivity) context);
                // Without storage permission, it is requested with code 2 instead of opening the
                // gallery.
                if(permissionHelper.hasStoragePermission()){
                    pickFromLibrary(context);
                }
                else{
                    permissionHelper.requestStoragePermission((EditviewActivity) context, 2);
                }
            }
        });
        photoButton.addView(cameraView);
        photoButton.addView(takePhotoButton);
        buttonLayout.addView(photoButton);
        buttonLayout.addView(addPhotoButton);

        container.addView(buttonLayout);
        addView(container);
    }

     /**
      * Opens the default camera and sets it up. Focus is continuous-picture if supported, else
      * auto, else the device default, and the preview is rotated to match the current display
      * rotation.
      */
     public static Camera openCamera(Context context) {
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance

            Camera.Parameters cameraParam = c.getParameters();
            List<String> listFocus = cameraParam.getSupportedFocusModes();

            if (listFocus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                cameraParam.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (listFocus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                cameraParam.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            c.setParameters(cameraParam);

            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int rotationDegrees = AppUtils.getCameraRotation(display.getRotation());
            // AppUtils turns the display rotation into the degrees passed to
            // setDisplayOrientation.
            c.setDisplayOrientation(rotationDegrees);
            AppLogger.debug("CAMERA","OPEN ");
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
            AppLogger.debug("CAMERA","OPEN EXCEPTION");
        }
        return c; // returns null if camera is unavailable
    }

    public static void openCustomCamera(Context context){

        // The camera is opened and released at once, so no instance is held while the camera
        // activity runs.
        camera = openCamera(context);

        if(camera != null){
            camera.release();
            camera = null;
        }

        Intent customCameraIntent = new Intent(context, CustomCamera.class);
        // The context must be an EditviewActivity, which gets the result under request code 2.
        EditviewActivity activity = (EditviewActivity)context;
        // The name prefix is the activity's cloud user id plus an underscore.
        customCameraIntent.putExtra("nameprefix", activity.GetCloudUserId()+ "_");
        activity.startActivityForResult(customCameraIntent, 2);
    }

    public static void pickFromLibrary(Context context){
        final Intent photoLibraryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoLibraryIntent.setType("image/*");
        // The crop extras ask for a 256 × 256 JPEG at a 1:1 aspect, and the result is delivered
        // with request code 200.
        photoLibraryIntent.putExtra("scale", true);
        photoLibraryIntent.putExtra("outputX", 256);
        photoLibraryIntent.putExtra("outputY", 256);
        photoLibraryIntent.putExtra("aspectX", 1);
        photoLibraryIntent.putExtra("aspectY", 1);
        photoLibraryIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        ((EditviewActivity) context).startActivityForResult(photoLibraryIntent, 200);
    }
    public void showPhoto(String photoUri, boolean bCheckSize){
        // The path joins the photo directory and photoUri by plain concatenation, so one of them
        // must already hold the separator.
        photoFile= new File(DataManager.getInstance().getPhotoDir() + photoUri);
        if(photoFile.exists()){

            //If the photo is over the limit (and a flag is sent to us) then show an error
            if (((float) (photoFile.length() / 1024.0) > 1024.0F) && bCheckSize) {
                // Reached for a file over 1024 KB when bCheckSize is set: 1,200,000 bytes is about
                // 1171.9 KB. The method then returns, leaving photoData and the view unchanged.
                final Dialog dialog = new Dialog(context);
                // The too-large layout sits on a transparent window, so the layout's own shape
                // shows.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.onyx_editview_photo_large_dialog);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                        android.graphics.Color.TRANSPARENT));
                // The dialog can't be cancelled, so only the OK button closes it.
                dialog.setCancelable(false);
                
                Button btnOK = (Button) dialog.findViewById(R.id.photolarge_btn_ok);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return;
            }
            
            // An existing record is reused, so a new photo keeps the same NoteRecord instance.
            if(photoData == null){
                photoData = new NoteRecord();
            }            
            
    		// Reached only for an existing, accepted file, which photoData now names.
    		photoData.setText(photoUri);
    		RelativeLayout childLayout = new RelativeLayout(getContext());
    		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
            childLayout.setLayoutParams(params1);
            childLayout.setPadding(0, getResources().getInteger(R.integer.edit_photobutton_top_margin), 0, getResources().getInteger(R.integer.edit_photobutton_bottom_margin));

            // Uses the camera preview frame's proportions: a screen width of 1080 gives 864 × 345.
            int cameraWidth = (int) ((UiMetrics.getInstance(getContext()).screenWidth) * 0.8);
            int cameraHeight = (int) (cameraWidth * 0.4);

            Bitmap photoImage = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
            ImageView photo = new ImageView(getContext());
            if(photoImage != null){
            	// The bitmap is scaled to exactly that size whatever its aspect ratio, then
            	// AppUtils rounds its corners.
            	photo.setImageBitmap(AppUtils.roundBitmapCorners(Bitmap.createScaledBitmap(photoImage, cameraWidth, cameraHeight, false),45));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int untilBorder = UiMetrics.getInstance(getContext()).dp(11);
                params.setMargins(untilBorder, untilBorder, untilBorder, untilBorder);
                // Id 1 lets the delete icon be placed to the right of the photo.
                photo.setId(1);
        		childLayout.addView(photo, params);
            }
            else{ 
            	// A file that can't be decoded gets no image view, but the delete icon is still
            	// added.
            	AppLogger.error("", "Error loading image: " + photoUri);
            }
            
            ImageView deleteImage = new ImageView(getContext());
            deleteImage.setImageDrawable(getResources().getDrawable(R.drawable.editview_delete_photo_icon));
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	String cancelText = getResources().getString(R.string.comm_cancelbtn);
                	String saveText = getResources().getString(R.string.comm_okbtn);
                	String msg = getResources().getString(R.string.editviewdeletephototxt);
                	String header = getResources().getString(R.string.editviewdeletephotohdr);
                	// Type 0 makes the dialog's confirm button delete the photo.
                	showConfirmDialog(saveText, cancelText, msg, header, 0);
                }
            });
            // The icon size is the integer resource, used as pixels for both sides.
            int deletephotosize = getResources().getInteger(R.integer.edit_photo_delete_button_size);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(deletephotosize, deletephotosize);
            params2.addRule(RelativeLayout.RIGHT_OF, photo.getId());
            // A negative left margin equal to the icon size pulls the icon back over the photo's
            // right edge.
            params2.leftMargin = -deletephotosize;
            childLayout.addView(deleteImage, params2);
            
            // Replaces the buttons, or an earlier photo, with this one.
            container.removeAllViews();
            container.addView(childLayout);
        } else {
             // A missing file is only logged; photoData and the view stay as they were.
             DataManager.getInstance().getLogger().logMessage(2, "ANDROID",
                     403, "photo image doesn't exists");
        }
    }
    
    // restore an existing photo
    public void restorePhoto(String photoUri){
    	
        //If we don't have a photo yet...
        if(photoData == null){
            photoData = new NoteRecord();
        }
        
        // The text is stored even if showPhoto then finds no file, so hasPhoto can be true with no
        // image shown.
        photoData.setText(photoUri); 
        if(! photoData.getText().equalsIgnoreCase("")){
                // Restored photos skip the size check.
                showPhoto(photoData.getText(), false);
        } 
    }
    
    public boolean hasPhoto() {
		// True only for a non-empty file name; after a delete the text is empty and this reads
		// false.
		return photoData != null && photoData.hasText() && !photoData.getText().equals("");
	}
    
    public NoteRecord getPhoto() {
        return photoData;
    }

    /**
     * Builds a two-button dialog from the cancel-prompt layout. Type 1 hides the title and shows
     * only msg, type 0 shows both, and any other type keeps the layout's text. Cancel only
     * dismisses; the other button dismisses and then acts on the type.
     */
    public void showConfirmDialog(String successful, String cancel, String msg, String title, int dialogType) {

		// The confirm button's listener switches on this copy.
		final int dialogType1=dialogType;
        EditviewActivity editViewActivity = (EditviewActivity) getContext();
        // Uses a black theme with no title bar; the view's context must be an EditviewActivity.
        final Dialog dialog = new Dialog(editViewActivity,android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(R.layout.editview_cancel_prompt);
        OnyxTextView titleTV = null;
		
		if(dialogType==1)
		{
			titleTV = (OnyxTextView) dialog.findViewById(R.id.cancelTitleTV);

            titleTV.setText(msg);
            titleTV.setVisibility(View.GONE);

			OnyxTextView cancelMsgTV = (OnyxTextView) dialog.findViewById(R.id.cancelMessageTV);

            cancelMsgTV.setText(msg);
		}
		else if(dialogType==0)
		{
			titleTV = (OnyxTextView) dialog.findViewById(R.id.cancelTitleTV);
			titleTV.setText(title);
			
			OnyxTextView cancelMsgTV = (OnyxTextView) dialog.findViewById(R.id.cancelMessageTV);
			cancelMsgTV.setText(msg);
		}
        //Setting the dialog background transparent here will have the
        //cancel dialog properly shaped with rounded corners
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setTitle(null);
        OnyxTextView permissionMsg = new OnyxTextView(editViewActivity);
        
        permissionMsg.setText(getResources().getString(R.string.editviewphotopermsn));

        Button btnCancelDialog = (Button) dialog.findViewById(R.id.CancelButton);
        btnCancelDialog.setText(cancel);
        btnCancelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
        	 dialog.dismiss();
            }
        });
        Button btnDiscardDialog = (Button) dialog
                .findViewById(R.id.discardButton);
        // successful labels this confirm button, while cancel labels the dismiss button.
        btnDiscardDialog.setText(successful);
        btnDiscardDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
        	 dialog.dismiss();
        	 switch(dialogType1)
        	 {
        	 case 0:
        		 // Deleting puts the button column back and empties photoData. photoData is always
        		 // set by now, because the delete icon exists only after showPhoto has assigned
        		 // it.
        		 container.removeAllViews();
                  container.addView(buttonLayout);
                  photoData.clearText();
                  ((EditviewActivity) context).updateDoneVisibility();
                 break;
        	 case 1:
        		 // Type 1 opens the gallery with request code 200, but without the crop extras
        		 // that pickFromLibrary adds.
        		 Intent photoLibraryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    ((EditviewActivity) getContext()).startActivityForResult(photoLibraryIntent, 200);
                 break;
        	 }   	             
            }
        });        
        // titleTV stays null for any type other than 0 and 1.
        if(titleTV!=null)
        	titleTV.setTypeface(mediumTypeface);
        btnCancelDialog.setTypeface(mediumTypeface);       
        btnDiscardDialog.setTypeface(mediumTypeface);
        dialog.show();

    }
}
