/*
 * Builds clickable thumbnail views for video frames and scales bitmaps to half width.
 * createFrameImage sizes the view, giving the selected frame a larger box with a colored border.
 * It then decodes the image file downsampled toward the requested width and height, and on click
 * passes the frame index stored in the tag to the listener.
 */
package com.quaratec.videoFilters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quaratec.R;
import com.quaratec.utility.Utils;
import com.quaratec.utility.VersionUtils;
import com.quaratec.utility.optics.BitmapUtility;

public class ImageUtils {
    
    private static final int SCALE_COEF = 2;
	
	public static Bitmap getScaledBitmap(Bitmap frame_orig){
		int w_orig = frame_orig.getWidth();
	    int h_orig = frame_orig.getHeight();
	    float ratio_orig = (float)w_orig / (float)h_orig;
	    // apply necessary scale

	    int w_new =   w_orig / SCALE_COEF ;
	    // The height keeps the original aspect ratio: for 800x400 the ratio is 2.0, so w_new is
	    // 400 and h_new is 200.
	    int h_new =   (int) (w_new / ratio_orig);
	    Bitmap newBitmap = Bitmap.createScaledBitmap(frame_orig, w_new, h_new, true);
	    return newBitmap;
	}
	
	public static ImageView createFrameImage(Context ctx, String path, int cur,
			final OnFrameClickListener listener, int width, int height, boolean isSelected){
		ImageView frame = null;
		
		if (ctx != null) {
			frame = new ImageView(ctx.getApplicationContext());
			
			// The tag and the id both hold the frame index; the click handler reads the index back
			// from the tag.
			frame.setTag(cur);
            frame.setId(cur);
            LinearLayout.LayoutParams params;
			
			 if(isSelected){
	                params =
	                        new LinearLayout.LayoutParams(Utils.dpToPx(100 ) + 100, Utils.dpToPx(100) + 100);
	                int dpFour = Utils.dpToPx(2);
	                frame.setPadding(dpFour, dpFour, dpFour, dpFour);
	                frame.setBackgroundColor(ctx.getResources().getColor(R.color.primary));
	                if(VersionUtils.greaterThanApi15()){
	                    frame.setCropToPadding(true);
	                }
	              
	            }else{
	                params =
	                        new LinearLayout.LayoutParams(
	                                Utils.dpToPx(100),  Utils.dpToPx(100));
	            }
			frame.setLayoutParams(params);
			frame.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// decode bounds first to pick a sample size, then decode the scaled bitmap
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// This first pass only fills in the image's dimensions in options, without decoding
			// pixels.
			BitmapFactory.decodeFile(path, options);

			// The sample size is derived from those bounds and the requested width and height, so
			// the second decode loads a smaller bitmap.
			options.inSampleSize = BitmapUtility.calculateInSampleSize(options,
					width, height);
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			frame.setImageBitmap(bitmap);
			final ImageView frameImg = frame;
			frame.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	// With a null listener, clicks are ignored.
			    	if (listener != null) {
			    		listener.onFrameClicked((Integer)frameImg.getTag());
			    	}
			    }
			});     
		}
		
		// This is null when ctx is null.
		return frame;
	}
}
