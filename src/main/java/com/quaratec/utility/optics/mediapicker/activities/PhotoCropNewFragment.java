/*
 * Gives the same rotate, crop and save flow as PhotoCropFragment, but passes createSquareBitmap as
 * true to the loading task and returns to the previous back stack entry when the square toggle is
 * tapped. Arguments or saved state supply the MediaItem and MediaOptions, and onActivityCreated
 * resolves a file path and starts the load. SaveFileCroppedTask crops, scales and writes the JPEG
 * in the background, and its onPostExecute stores the result URI on the item before calling the
 * attached CropListener. Lifecycle callbacks cancel both tasks and release view references.
 */
package com.quaratec.utility.optics.mediapicker.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaratec.R;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.CropImageViewBitmapWorkerTask;
import com.quaratec.utility.optics.mediapicker.CropListener;
import com.quaratec.utility.optics.mediapicker.MediaItem;
import com.quaratec.utility.optics.mediapicker.MediaOptions;
import com.quaratec.utility.optics.mediapicker.utils.MediaUtils;
import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class PhotoCropNewFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Because this is true, every guarded Dlog call here writes its message.
	 */
	private static final boolean DEBUG_THIS = true;
	
	private static final String CLASS_NAME = PhotoCropNewFragment.class.getSimpleName();
	@SuppressWarnings("unused")
	private static final String TAG = PhotoCropNewFragment.class.getSimpleName();
	
	/**
	 * These are the same keys as in PhotoCropFragment; newInstance, onCreate and
	 * onSaveInstanceState all rely on them matching.
	 */
	private static final String EXTRA_MEDIA_SELECTED = "extra_media_selected";
	private static final String EXTRA_MEDIA_OPTIONS = "extra_media_options";
	
	/**
	 * Sides above which the saved crop is scaled to 1080 wide.
	 */
	private static final int IMAGES_DESIRED_WIDTH = 1080;
	private static final int IMAGES_DESIRED_HEIGHT = 1080;
	
	private CropImageView mCropImageView;
	/**
	 * Exists only between onActivityCreated and onDestroyView, which cancels it.
	 */
	private CropImageViewBitmapWorkerTask mCropImageViewLoadingTask = null;
	
	private MediaItem mMediaItemSelected;
	private MediaOptions mMediaOptions;
	
	private View mRotateLeft;
	private View mRotateRight;
	private View mSave, mCancel;
	private ImageView mToggleView;
	
	private CropListener mCropListener;
	
	/**
	 * Written by the save task's pre and post steps and by onDestroyView.
	 */
	private ProgressDialog mDialog;
	
	/**
	 * True here, so the loading task gets the square flag set; PhotoCropFragment passes false.
	 */
	private boolean createSquareBitmap = true;
	
	/**
	 * Packs both parcelables into the arguments so a framework recreation still finds them in
	 * onCreate.
	 */
	public static PhotoCropNewFragment newInstance(MediaItem mediaItem, MediaOptions mediaOptions)
	{
		Bundle args = new Bundle();
		args.putParcelable(EXTRA_MEDIA_SELECTED, mediaItem);
		args.putParcelable(EXTRA_MEDIA_OPTIONS, mediaOptions);
		
		PhotoCropNewFragment fragment = new PhotoCropNewFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
    public void onAttach(Activity activity)
	{
        super.onAttach(activity);
        // Fails with ClassCastException when the activity does not implement CropListener.
        this.mCropListener = (CropListener)activity;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// After recreation the saved bundle supplies the values; on first creation the arguments
		// do.
		if(savedInstanceState != null)
		{
			mMediaItemSelected = savedInstanceState.getParcelable(EXTRA_MEDIA_SELECTED);
			mMediaOptions = savedInstanceState.getParcelable(EXTRA_MEDIA_OPTIONS);
		}
		else
		{
			Bundle extras = getArguments();
			mMediaItemSelected = extras.getParcelable(EXTRA_MEDIA_SELECTED);
			mMediaOptions = extras.getParcelable(EXTRA_MEDIA_OPTIONS);
		}
		
		if(mMediaOptions != null)
		{
			if(DEBUG_THIS) Dlog.d(CLASS_NAME+".onCreate()", "IsCoverPhoto? "+(mMediaOptions.isCoverPhoto() ? "YES" : "NO"), DEBUG_THIS);
		}
		
		Utils.trackThisFragmentWithGA(getActivity(), this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable(EXTRA_MEDIA_SELECTED, mMediaItemSelected);
		outState.putParcelable(EXTRA_MEDIA_OPTIONS, mMediaOptions);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Uses the same layout as PhotoCropFragment, so both fragments expect the same view ids.
		View view = inflater.inflate(R.layout.fragment_mediapicker_crop, container, false);
		init(view);
		return view;
	}
	
	private void init(View view)
	{
		mCropImageView = (CropImageView)view.findViewById(R.id.crop);
		
		mRotateLeft = view.findViewById(R.id.rotate_left);
		mRotateRight = view.findViewById(R.id.rotate_right);
		
		mCancel = view.findViewById(R.id.cancel);
		mSave = view.findViewById(R.id.save);
		mToggleView = (ImageView)view.findViewById(R.id.toggleCropSquare);
		
		mRotateLeft.setOnClickListener(this);
		mRotateRight.setOnClickListener(this);
		mSave.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		mToggleView.setOnClickListener(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		String filePath = null;
		// With no item or no origin URI, the method returns without loading anything.
		if(mMediaItemSelected != null && mMediaItemSelected.getUriOrigin() != null)
		{
			String scheme = mMediaItemSelected.getUriOrigin().getScheme();
			if(DEBUG_THIS) Dlog.d(CLASS_NAME+".onActivityCreated()", "SCHEME: "+scheme, DEBUG_THIS);
			if(scheme.equals(ContentResolver.SCHEME_CONTENT))
			{
				// Content URIs go through MediaUtils first, with the URI path as fallback; file
				// URIs use their path directly; any other scheme leaves filePath null.
				filePath = MediaUtils.getRealImagePathFromURI(getActivity().getContentResolver(), mMediaItemSelected.getUriOrigin());
				if(TextUtils.isEmpty(filePath))
					filePath = mMediaItemSelected.getUriOrigin().getPath();
			}
			else if(scheme.equals(ContentResolver.SCHEME_FILE))
				filePath = mMediaItemSelected.getUriOrigin().getPath();
			
			if(TextUtils.isEmpty(filePath))
			{
				if(DEBUG_THIS) Dlog.e(CLASS_NAME+".onActivityCreated", "FILE PATH NULL", DEBUG_THIS);
				// An empty path pops this fragment, returning to whatever entry sits below it.
				getFragmentManager().popBackStack();
			}
			else
			{
				System.gc();
				
				int displayWidth = getResources().getDisplayMetrics().widthPixels;
				int displayHeight = getResources().getDisplayMetrics().heightPixels;
				
				// Started with createSquareBitmap true, the only argument that differs from
				// PhotoCropFragment's call.
				mCropImageViewLoadingTask = new CropImageViewBitmapWorkerTask(getActivity(), mCropImageView, displayWidth, displayHeight, mMediaOptions, createSquareBitmap);
				mCropImageViewLoadingTask.execute(filePath);
				// The width is passed twice, giving a 1:1 ratio, for example setAspectRatio(720,
				// 720) on a 720-pixel-wide display.
				mCropImageView.setAspectRatio(displayWidth, displayWidth);
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		
		if(id == R.id.rotate_left)
		{
			try
			{
				// Exceptions from rotation are logged and swallowed, so a failed turn does not end
				// the screen.
				mCropImageView.rotateImage(-90);
			}
			catch(Exception e)
			{
				if(DEBUG_THIS) Dlog.e(CLASS_NAME+".onClick()", "Exception: "+e.getMessage(), DEBUG_THIS);
			}
		}
		else if(id == R.id.rotate_right)
		{
			try
			{
				mCropImageView.rotateImage(90);
			}
			catch(Exception e)
			{
				if(DEBUG_THIS) Dlog.e(CLASS_NAME+".onClick()", "Exception: "+e.getMessage(), DEBUG_THIS);
			}
		}
		else if(id == R.id.cancel)
		{
			Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_photo_crop_fragment), getString(R.string.ga_action_click), getString(R.string.ga_label_cancel));
			
			// Cancel pops only this entry and leaves the crop unreported.
			getFragmentManager().popBackStack();
		}
		else if(id == R.id.save)
		{
			Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_photo_crop_fragment), getString(R.string.ga_action_click), getString(R.string.ga_label_save));
			
			// A tap while a save is still running is ignored.
			if(mSaveFileCroppedTask == null || mSaveFileCroppedTask.getStatus() == AsyncTask.Status.FINISHED)
			{
				// A fresh task is created for each save because an AsyncTask instance cannot be
				// executed twice.
				mSaveFileCroppedTask = new SaveFileCroppedTask(getActivity());
				mSaveFileCroppedTask.execute();
			}
		}
		else if(id == R.id.toggleCropSquare)
		{
			// back to the free-form crop fragment
			getFragmentManager().popBackStack();
		}
	}
	
	/**
	 * Returns a file URI for a quality-100 JPEG of bitmap, or null for a null bitmap, an I/O
	 * error, another exception or a false result from compress.
	 */
	private Uri saveBitmapCropped(Bitmap bitmap)
	{
		Uri bitmapUri = null;
		
		if(bitmap != null)
		{
			try
			{
				File file = null;
				
				// A file supplied in the options is overwritten; otherwise a temp file is made
				// through the picker's Utils.
				if(mMediaOptions.getCroppedFile() != null)
					file = mMediaOptions.getCroppedFile();
				else
					file = com.quaratec.utility.optics.mediapicker.utils.Utils.createTempFile(mContext);
				
				OutputStream fileOut = new FileOutputStream(file);
				boolean saved;
				try
				{
					saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
				}
				finally
				{
					fileOut.close();
				}
				// Checked after close, so a close that throws skips this step and the method
				// returns null.
				if(saved)
					bitmapUri = Uri.fromFile(file);
			}
			catch(IOException e)
			{
				if(DEBUG_THIS) Dlog.e(CLASS_NAME+".saveBitmapCropped()", "Exception: "+e.getMessage(), DEBUG_THIS);
			}
			catch(Exception e)
			{
				if(DEBUG_THIS) Dlog.e(CLASS_NAME+".saveBitmapCropped()", "Exception: "+e.getMessage(), DEBUG_THIS);
			}
		}
		
		return bitmapUri;
	}
	
	/**
	 * Lets onClick ignore taps during a save and lets onDestroy cancel it.
	 */
	private SaveFileCroppedTask mSaveFileCroppedTask;
	private class SaveFileCroppedTask extends AsyncTask<Void, Void, Uri>
	{
		/**
		 * Weak so the task does not hold a destroyed activity; it is used only for the dialog.
		 */
		private WeakReference<Activity> reference;
		
		public SaveFileCroppedTask(Activity activity)
		{
			reference = new WeakReference<Activity>(activity);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			if(reference.get() != null)
			{
				// Only one dialog is shown at a time; the last argument makes it non-cancelable,
				// so the user waits for the save.
				if(mDialog == null || !mDialog.isShowing())
					mDialog = ProgressDialog.show(reference.get(), null, reference.get().getString(R.string.waiting), false, false);
			}
		}
		
		@Override
		protected Uri doInBackground(Void... params)
		{
			Uri bitmapUri = null;
			
			try
			{
				// Runs on the background thread and depends on onDestroyView not having nulled the
				// view yet.
				Bitmap croppedBitmap = mCropImageView.getCroppedImage();
				
				// cover photos are saved at half height
				int squareOffset = 1;
				
				// Example: a 1600x1600 crop is scaled to 1080x1080, or 1080x540 for a cover photo;
				// a 1080x1080 crop passes neither test and is saved as is.
				if(mMediaOptions.isCoverPhoto())
					squareOffset = 2;
				
				if(croppedBitmap.getWidth() > IMAGES_DESIRED_WIDTH || croppedBitmap.getHeight() > IMAGES_DESIRED_HEIGHT)
				{
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, IMAGES_DESIRED_WIDTH, (IMAGES_DESIRED_WIDTH / squareOffset), true);
					bitmapUri = saveBitmapCropped(scaledBitmap);
				}
				else
					bitmapUri = saveBitmapCropped(croppedBitmap);
				
				// Recycles the source bitmap once it has been written or scaled.
				if(croppedBitmap != null)
					croppedBitmap.recycle();
			}
			catch(OutOfMemoryError e)
			{
				if(DEBUG_THIS) Dlog.e(CLASS_NAME+".SaveFileCroppedTask()", "Exception: "+e.getMessage(), DEBUG_THIS);
			}
			catch(Exception e)
			{
				if(DEBUG_THIS) Dlog.e(CLASS_NAME+".SaveFileCroppedTask()", "Exception: "+e.getMessage(), DEBUG_THIS);
			}
			
			return bitmapUri;
		}
		
		@Override
		protected void onPostExecute(Uri bitmapUri)
		{
			super.onPostExecute(bitmapUri);
			
			if(mDialog != null)
			{
				mDialog.dismiss();
				mDialog = null;
			}
			
			// Unlike PhotoCropFragment, the result is stored even when it is null, so a failed
			// save clears the item's cropped URI before onSuccess is called.
			mMediaItemSelected.setUriCropped(bitmapUri);
			if(mMediaOptions.isCoverPhoto())
				mMediaItemSelected.setCoverPhoto(true);
			
			// Skipped for cancelled tasks, because AsyncTask then calls onCancelled instead of
			// onPostExecute.
			mCropListener.onSuccess(mMediaItemSelected);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if(mSaveFileCroppedTask != null)
		{
			// Cancelling with interrupt abandons a save in progress, and the listener never hears
			// of it.
			mSaveFileCroppedTask.cancel(true);
			mSaveFileCroppedTask = null;
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		// The load is cancelled here because the view reference is dropped next.
		if(mCropImageViewLoadingTask != null)
		{
			mCropImageViewLoadingTask.cancel(true);
			mCropImageViewLoadingTask = null;
		}
		
		mCropImageView = null;
		// The dialog is dismissed along with the view so it is not left showing over a screen that
		// is gone.
		if(mDialog != null)
			mDialog.dismiss();
		mDialog = null;
		mSave = null;
		mCancel = null;
		mRotateLeft = null;
		mRotateRight = null;
	}
	
}
