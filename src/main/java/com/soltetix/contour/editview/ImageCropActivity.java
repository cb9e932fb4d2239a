/*
 * Lets the user frame a picture and save the part inside a fixed frame as a JPEG, then reports the
 * outcome to the caller through the activity result. onCreate reads the source URI and the output
 * path from the intent extras and starts ImageLoadTask to decode the picture off the main thread.
 * It also lays a centered rounded frame, sized from the screen width, over the image holder. When
 * the user taps the use-photo label, saveImage cuts the centered frame region from the view's
 * drawing cache and writes it. The mCropImageStatus extra then tells the caller whether a file was
 * written (1), nothing was saved (0) or the view fired its load callback (2).
 */
package com.soltetix.contour.editview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.R;

import app.util.AppLogger;
import app.util.AppUtils;
import app.util.LocaleContextWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageCropActivity extends Activity {

	/**
	 * Both view fields end up holding the same view from R.id.cropimageview: this one receives the
	 * decoded bitmap, and drawingCropView is read back when saving.
	 */
	CropImageView cropImageView;
	CropImageView drawingCropView;
	/**
	 * Crop frame size in pixels, set in onCreate as 80% of the screen width and 40% of that; a
	 * 1080 px wide screen gives 864 by 345.
	 */
	int cropWidth;
	int cropHeight;
	String pictureSavingPath;
	/**
	 * Sent back as mCropImageStatus; it becomes 1 only after saveImage has written the JPEG.
	 */
	private int cropStatus = 0;
	
	@Override
	protected void attachBaseContext(Context newBase) {
	    // From API 24 on, the base context is wrapped in one localized to the language part of the
	    // stored code, so "de_AT" gives "de"; older versions keep the context unchanged.
	    super.attachBaseContext(
	             Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
	                     LocaleContextWrapper.createLocalizedContext(newBase, AppUtils.getLanguageCode(newBase)
								.split("_")[0].toString()) :
	                     newBase
	     );
	}
	
	/**
	 * Saves the region under the crop frame. Every failure is caught and logged; cropStatus is set
	 * to 1 only when the JPEG was written.
	 */
	protected void saveImage()
	{
	    FileOutputStream out = null;
		try {
			  File pictureFile = new File(AppUtils.getFilePath(pictureSavingPath));
	          
	          // The drawing cache holds the view as drawn on screen, so the saved pixels are what
	          // the user sees under the frame, not the full-resolution source.
	          drawingCropView.buildDrawingCache();
	          Bitmap photo = drawingCropView.getDrawingCache();
	          
	          // Cut out the centered region covered by the crop frame
	          int top = (int)(0.5 * (photo.getHeight()-cropHeight));
	          // With a 1080x1500 cache and an 864x345 frame, left is 108 and top is 577. If the
	          // cache is smaller than the frame, createBitmap throws IllegalArgumentException,
	          // which lands in the generic catch and leaves cropStatus at 0.
	          int left = (int)(0.5 * (photo.getWidth()-cropWidth));
	          
	          photo = Bitmap.createBitmap(photo, left, top, cropWidth, cropHeight, null, true);

	          out = new FileOutputStream(pictureFile);
	          // JPEG at quality 90; a successful compress marks the crop as saved.
	          cropStatus = photo.compress(Bitmap.CompressFormat.JPEG, 90, out) ? 1 : 0;
	          

	      } 
		catch (IOException e) 
	      {
	         if (AppLogger.logsEnabled) { e.printStackTrace();}
	      } 
		catch (OutOfMemoryError e) 
	      {
	          AppLogger.error("", "Out of memmory Error");
	         DataManager.getInstance().logMessage2(2,
	   				"ANDROID",
	   				416,
	   				"onPictureTaken OutOfMemoryError");
	           
	      }
	      catch (Exception e)
	      {
	          AppLogger.error("", "Photo Error");
	         
	      } 
		finally 
	      {
	           try 
	            {
	                if (out != null) 
	                {
	                    out.close();
	                }
	            } 
	            catch (IOException e) 
	            {
	                // A close failure is only logged; cropStatus keeps whatever compress returned.
	                DataManager.getInstance().logMessage2(2,
	        				"ANDROID",
	        				416,
	        				"ImageCropActivity:saveImage:failed to close JPEG output stream");
	            }
	      }
	}
	
	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent();
		// Back reports RESULT_CANCELED with no status extra.
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		String ASAFlag = AppUtils.getLanguageCode(this);
		if(ASAFlag != null){
		
		// The locale changes only for a code with text before an underscore; "en" or "_US" leave
		// it as it is.
		int split = ASAFlag.indexOf("_");
	    if(split>0){
	    	String lang = ASAFlag.substring(0,split);
	    	AppUtils.setAppLocale(lang, this);
	    	AppLogger.debug("contour", " onConfigurationChanged lang : "+lang);
	    }
	  }	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		if (savedInstanceState != null) {
            // Force the app to exit when recreated from a saved state
            System.exit(0);
            savedInstanceState = null;
        }
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cropimage);
		
		// picturePath is parsed as a URI and opened through the content resolver in ImageLoadTask;
		// pictureSavingPath is resolved through AppUtils.getFilePath when saving.
		String picturePath = getIntent().getStringExtra("picturePath");
		pictureSavingPath = getIntent().getStringExtra("pictureSavingPath");
		
		cropImageView = (CropImageView)findViewById(R.id.cropimageview);
		// When the view fires this callback, the activity ends at once as cancelled with status 2.
		cropImageView.setImageLoadListener(new ActionCallback() {
			
			@Override
			public void onAction() {
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra("mCropImageStatus",2);
				setResult(Activity.RESULT_CANCELED, resultIntent);
				finish();
			}
		});
		// The decode runs on a background thread while the frame is built; the bitmap reaches the
		// view only when the task finishes.
		new ImageLoadTask().execute(picturePath);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);

	    cropWidth = (int)(0.8 * size.x);
	    cropHeight = (int)(0.4 * cropWidth);
	    
	    RelativeLayout imageHolder = (RelativeLayout)findViewById(R.id.imageHolder);
	    View cropHoleView = new View(this);
	    cropHoleView.setBackground(getResources().getDrawable(R.drawable.whiteroundedcorner));
	    // The frame is a plain view with the rounded white drawable, added on top of the image
	    // holder; it only marks the region, and the cut itself is computed in saveImage.
	    RelativeLayout.LayoutParams cropHoleViewParams = new RelativeLayout.LayoutParams(cropWidth, cropHeight);
	    cropHoleView.setLayoutParams(cropHoleViewParams);
	    cropHoleViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	    imageHolder.addView(cropHoleView);
	    
	    TextView usePhoto;
        usePhoto = (TextView)findViewById(R.id.usephoto);
        RelativeLayout.LayoutParams useTextParams = (RelativeLayout.LayoutParams)usePhoto.getLayoutParams();
        // The use-photo label is stretched to the frame width.
        useTextParams.width = cropWidth;
        usePhoto.setLayoutParams(useTextParams);

	    usePhoto.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Status 1 tells the caller a crop was saved; it stays 0 if saveImage
					// failed.
					cropStatus = 0;
					saveImage();
					Intent resultIntent = new Intent();
					resultIntent.putExtra("mCropImageStatus",cropStatus);
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				}
			});
	    
	    ((OnyxTextView)findViewById(R.id.cancelTextView)).setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				setResult(Activity.RESULT_CANCELED , resultIntent);
				finish();
			}
		});
	    
	    ((ImageView)findViewById(R.id.backbutton)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				@SuppressWarnings("unused")
				Intent galleryIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				
				Intent resultIntent = new Intent();
				// Returns RESULT_OK with the current status, which stays 0 unless a save has run.
				resultIntent.putExtra("mCropImageStatus",cropStatus);
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
				
			}
		});
	    
	    drawingCropView = (CropImageView) findViewById(R.id.cropimageview);
	}
	
	private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> 
	{
		
	    @Override
	    protected Bitmap doInBackground(String... params) 
	    {
	    	
	    	Bitmap cropImageBitmap = null;
	    	Uri capturedImageUri = Uri.parse(params[0]);
	        try {
				InputStream in = ImageCropActivity.this.getContentResolver().openInputStream(capturedImageUri);
				if (in != null) 
				{
					// available() is divided as an int, so the size is in whole kilobytes;
					// 6,000,000 bytes gives 5859, which is over the 5120 limit.
					float fileSizeInKB = in.available()/1024;
					cropImageBitmap = BitmapFactory.decodeStream(in);
					// Downscale images larger than 5 MB
					if(cropImageBitmap != null && fileSizeInKB > (5*1024))
					{
						// Over 5120 KB, the bitmap is scaled so its longer side is 500, keeping its
						// aspect ratio.
						int bitmapWidth = cropImageBitmap.getWidth();
						int bitmapHeight = cropImageBitmap.getHeight();
						// For a 4000x3000 bitmap the scale is 0.125 and the result is 500x375;
						// Math.max keeps each side at least 1.
						float scale = 500f / Math.max(bitmapWidth, bitmapHeight);
						cropImageBitmap = Bitmap.createScaledBitmap(cropImageBitmap,
								Math.max(1, Math.round(bitmapWidth * scale)),
								Math.max(1, Math.round(bitmapHeight * scale)), true);
					}
					
				}
			}
	        catch (FileNotFoundException e) {
            	if (AppLogger.logsEnabled) {e.printStackTrace();}
					
					DataManager.getInstance().logMessage2(4,
			   				"ANDROID",
			   				27, "cannot load image file");
					
				} 
	        catch (IOException e)
			{
				e.printStackTrace();
			}
	    		
	    	// Null when the stream can't be opened, decoding fails or an exception was caught;
	    	// onPostExecute then only logs.
	    	return cropImageBitmap;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) 
	    {
	        super.onPostExecute(result);
	        if(result!=null)
	         cropImageView.setImageBitmap(result);
	        else {
	        	DataManager.getInstance().logMessage2(4, 
						"ANDROID", 
						27, "bitmap is null");
				
			}
	    }
	}
}
