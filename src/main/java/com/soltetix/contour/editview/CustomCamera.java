/*
 * A photo capture activity built on the deprecated android.hardware.Camera API. onCreate opens the
 * camera, attaches a CameraPreview and wires three controls: the capture button autofocuses and
 * takes a picture, the left label cancels or retakes, and the right label returns the saved file
 * name. onPictureTaken downsamples, crops the centre, rotates and writes a JPEG into the
 * DataManager photo directory, setting photoTaken only on success. The camera is released in
 * onPause and reopened in onResume.
 */
package com.soltetix.contour.editview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.reminder.ActivityHelper;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.LocaleContextWrapper;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class CustomCamera extends Activity
{
    private Camera camera;

    private ImageView captureButton;
    private CameraPreview cameraPreview;
    private TextView leftLabelView;
    private TextView rightLabelView;
    FrameLayout previewContainer;
    private Camera.PictureCallback pictureCallback;
    /**
     * From the nameprefix intent extra, or empty; it starts every saved file name.
     */
    private String filePrefix;

    int controlHeight;
    int screenWidth;
    int screenHeight;
    int cameraWidth;
    /**
     * True only after a picture has been written; it switches the left label between cancel and
     * retake and gates RESULT_OK.
     */
    boolean photoTaken;
    /**
     * Set when takePicture is issued so repeated taps or focus callbacks cannot start a second
     * capture; cleared by the label clicks.
     */
    boolean capturing = false;

    protected String cancelLabel;
    protected String retakeLabel;
    /**
     * Static so the save click can return the name set by the most recent createPhotoFile.
     */
    static String lastPhotoName;

    private void releasePreview()
    {
        if (camera != null)
        {
            // The preview is given null before release; camera is nulled so onResume reopens it,
            // and the old preview view is removed so a fresh one can be added.
            cameraPreview.setCamera(null);
            camera.release();
            camera = null;
        }

        previewContainer.removeView(cameraPreview);
    }

    @Override
    protected void attachBaseContext(final Context baseContext)
    {
        // From API 24 the base context is localized to the language part of the app's language
        // code, so en_US becomes en.
        final Context newBase = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)?
                LocaleContextWrapper.createLocalizedContext(baseContext, AppUtils.getLanguageCode(baseContext).split("_")[0].toString()):
                baseContext;

        super.attachBaseContext(newBase);
    }

    public Camera openCamera()
    {
        Camera cam = null;

        try
        {
            // Returns null if the camera cannot be opened; callers check the result before
            // starting the preview.
            cam = Camera.open();

            Camera.Parameters camParams = cam.getParameters();
            List<String> supportedFocusModes = camParams.getSupportedFocusModes();

            // Continuous picture focus is preferred, then auto; if neither is supported the
            // camera's default mode is kept.
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

            cam.setParameters(camParams);

            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The preview orientation follows the current display rotation.
            cam.setDisplayOrientation(AppUtils.getCameraRotation(display.getRotation()));

            AppLogger.debug("CAMERA", "OPEN ");
        }
        catch (Exception e)
        {
            AppLogger.debug("CAMERA", "OPEN EXCEPTION");
        }

        return cam;
    }

    protected File createPhotoFile()
    {
        // No photo directory means no file; the picture callback then returns without saving and
        // photoTaken stays false.
        if (DataManager.getInstance().getPhotoDir() == null)
            return null;

        String name = filePrefix + DataManager.getInstance().newPhotoName();
        File file = new File(DataManager.getInstance().getPhotoDir() + name);
        lastPhotoName = name;

        return file;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // When recreated with saved state, the process exits instead of restoring the activity.
        if (savedInstanceState != null)
        {
            savedInstanceState = null;
            System.exit(0);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.customcameraview);
        photoTaken = false;

        if (getIntent() != null && getIntent().getExtras() != null)
            filePrefix = getIntent().getExtras().getString("nameprefix");
        else
            filePrefix = "";

        camera = openCamera();
        cameraPreview = new CameraPreview(CustomCamera.this);
        cameraPreview.setCamera(camera);

        previewContainer = (FrameLayout) findViewById(R.id.camera_preview);
        previewContainer.addView(cameraPreview);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // For a 1080 px wide screen, cameraWidth is 864 and controlHeight 345.
        cameraWidth = (int) (size.x * 0.8);
        controlHeight = (int) (cameraWidth * 0.4);

        cancelLabel = getResources().getString(R.string.comm_cancelbtn);
        retakeLabel = getResources().getString(R.string.editviewretakebtn);

        screenWidth = size.x;
        screenHeight = size.y;

        //
        // Event handlers
        //
        pictureCallback = new Camera.PictureCallback()
        {
            @Override
            public void onPictureTaken(byte[] data, Camera cam)
            {
                // The preview stops once the picture arrives; the left label becomes retake and
                // the right label appears even before the file is saved.
                camera.stopPreview();

                rightLabelView.setVisibility(View.VISIBLE);
                leftLabelView.setText(retakeLabel);
                photoTaken = false;

                File file = createPhotoFile();

                if (file == null)
                    return;

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inTempStorage = new byte[16 * 1024];

                Camera.Size camSize = cam.getParameters().getPictureSize();

                // Integer division truncates before the comparison: 4000x3000 gives 11 and a
                // sample size of 4, 2560x1600 gives 4 and a size of 2, and 1920x1080 gives 2 and
                // no subsampling.
                float megapixels = (camSize.height * camSize.width) / 1024000;

                if (megapixels > 4.f)
                    options.inSampleSize = 4;
                else if (megapixels > 3.f)
                    options.inSampleSize = 2;

                Bitmap realImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                // The crop keeps the central 80% of the height and a width half that crop height;
                // a 1000x750 decoded image gives a 300x600 area starting at x 350, y 75.
                int cropHeight = (int) (realImage.getHeight() * 0.8);
                int cropWidth = (int) (cropHeight * 0.5);
                int x = (int) ((realImage.getWidth() - cropWidth) * 0.5);
                int y = (int) ((realImage.getHeight() - cropHeight) * 0.5);

                Matrix matrix = new Matrix();

                // The same display-based rotation as the preview is applied to the saved bitmap.
                int degrees = AppUtils.getCameraRotation(display.getRotation());
                matrix.postRotate(degrees);

                final Bitmap scaledBitmap;
                FileOutputStream fos = null;

                try
                {
                    scaledBitmap = Bitmap.createBitmap(realImage, x, y, cropWidth, cropHeight, matrix, true);
                    // The full decoded image is recycled right after cropping to free memory
                    // before compressing.
                    realImage.recycle();

                    fos = new FileOutputStream(file);
                    boolean written = scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);

                    scaledBitmap.recycle();
                    fos.close();

                    // photoTaken follows the compress result, so a failed write leaves the save
                    // button returning RESULT_CANCELED.
                    photoTaken = written;
                }
                catch (FileNotFoundException e)
                {
                    DataManager.getInstance().getLogger().logMessage(2, "ANDROID", 413, "File not found, photo file");
                }
                catch (IOException ex)
                {
                    AppLogger.error("", "Photo Error");
                }
                catch (OutOfMemoryError error)
                {
                    AppLogger.error("", "Out of memmory Error");
                	
                	DataManager.getInstance().logMessage2(2, "ANDROID", 416, "onPictureTaken OutOfMemoryError");
                }
                catch (Exception e)
                {
                    AppLogger.error("", "Photo Error");
                }
            }
        };

        //
        // Take photo
        //
        captureButton = (ImageView) findViewById(R.id.imageView2);
        captureButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A capture only starts when no other is in progress and the preview holds an open
                // camera.
                if (!capturing && cameraPreview.camera != null)
                {
                    cameraPreview.camera.autoFocus(new Camera.AutoFocusCallback()
                    {
                        @Override
                        public void onAutoFocus(boolean success, Camera focusCamera)
                        {
                            // take picture even if focus failed
                            if (success && !capturing)
                            {
                                // On success autofocus is cancelled before the shot; both branches
                                // set capturing so later callbacks are ignored.
                                camera.cancelAutoFocus();
                                camera.takePicture(null, null, pictureCallback);
                                capturing = true;
                            }
                            else if (!capturing)
                            {
                                camera.takePicture(null, null, pictureCallback);
                                capturing = true;
                            }
                        }
                    });
                }
            }
        });

        //
        // Cancel or Retake
        //
        leftLabelView = (TextView) findViewById(R.id.backTv);
        leftLabelView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Retake rebuilds the whole preview with a newly opened camera, since
                // releasePreview removed the old one; otherwise the activity finishes as
                // cancelled.
                if (photoTaken)
                {
                    releasePreview();

                    camera = openCamera();
                    cameraPreview = new CameraPreview(CustomCamera.this);
                    cameraPreview.setCamera(camera);

                    previewContainer.addView(cameraPreview);

                    if (camera != null)
                        camera.startPreview();

                    rightLabelView.setVisibility(View.INVISIBLE);
                    leftLabelView.setText(cancelLabel);

                    photoTaken = false;
                }
                else
                {
                    Intent result = new Intent();
                    CustomCamera.this.setResult(Activity.RESULT_CANCELED, result);
                    CustomCamera.this.finish();
                }

                capturing = false;
            }
        });

        //
        // Save photo
        //
        rightLabelView = (TextView) findViewById(R.id.textView1);
        rightLabelView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent result = new Intent();

                if (photoTaken)
                {
                    // The file name goes back under the ONYX extra; without a saved photo the
                    // result is cancelled.
                    result.putExtra("ONYX", lastPhotoName);
                    CustomCamera.this.setResult(Activity.RESULT_OK, result);
                }
                else
                {
                    CustomCamera.this.setResult(Activity.RESULT_CANCELED, result);
                }

                CustomCamera.this.finish();

                capturing = false;
            }
        });

        // Save stays hidden until a picture has been taken.
        rightLabelView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Releasing here frees the camera for other apps while paused.
        releasePreview();

        ActivityHelper.update();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Only a released camera is reopened, so the first resume after onCreate reuses the camera
        // opened there.
        if (camera == null)
        {
            camera = openCamera();
            cameraPreview = new CameraPreview(CustomCamera.this);
            cameraPreview.setCamera(camera);

            previewContainer.addView(cameraPreview);

            if (camera != null)
                camera.startPreview();
        }

        ActivityHelper.update();
    }
}
