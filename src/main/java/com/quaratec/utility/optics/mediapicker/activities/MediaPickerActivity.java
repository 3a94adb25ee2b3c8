package com.quaratec.utility.optics.mediapicker.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;

import com.quaratec.R;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Numbers;
import com.quaratec.utility.optics.FileUtils;
import com.quaratec.utility.optics.mediapicker.CropListener;
import com.quaratec.utility.optics.mediapicker.MediaItem;
import com.quaratec.utility.optics.mediapicker.MediaOptions;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks one photo or video for the caller, started for result with the int extra "request_code":
 * 999 take a photo, 998 choose a photo, 997 take a video, 996 choose a video. It opens the
 * device's camera or gallery; a photo then goes through the crop fragments. It finishes with
 * RESULT_OK and the item, read back with getMediaItemSelected, or with the camera's or gallery's
 * own result when the user backs out there, or RESULT_CANCELED when the crop is cancelled.
 */
public class MediaPickerActivity extends AppCompatActivity implements CropListener
{
	public static final boolean DEBUG_CLASS = false; // only enable for debugging class
	public static final String CLASS_NAME = MediaPickerActivity.class.getSimpleName();
	
	public static final String EXTRA_REQUEST_CODE = "request_code";
	private static final String EXTRA_MEDIA_SELECTED = "extra_media_selected";
	private static final String STATE_OUTPUT_FILE = "state_output_file";
	
	private int mRequestCode;
	
	/**
	 * The file the camera writes to.
	 */
	private File mOutputFile;
	
	public static ArrayList<MediaItem> getMediaItemSelected(Intent data)
	{
		return data.getParcelableArrayListExtra(EXTRA_MEDIA_SELECTED);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mediapicker);
		
		mRequestCode = getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0);
		
		// Cancel, or Back, on the first crop screen empties the back stack and closes the picker.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
		{
			@Override
			public void onBackStackChanged()
			{
				if(getSupportFragmentManager().getBackStackEntryCount() == 0)
				{
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
		
		if(savedInstanceState == null)
			startPicker();
		else if(savedInstanceState.getString(STATE_OUTPUT_FILE) != null)
			mOutputFile = new File(savedInstanceState.getString(STATE_OUTPUT_FILE));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(mOutputFile != null)
			outState.putString(STATE_OUTPUT_FILE, mOutputFile.getAbsolutePath());
	}
	
	private void startPicker()
	{
		Intent intent = null;
		
		if(mRequestCode == Numbers.REQUEST_CODE_TAKE_PHOTO || mRequestCode == Numbers.REQUEST_CODE_TAKE_VIDEO)
		{
			boolean photo = mRequestCode == Numbers.REQUEST_CODE_TAKE_PHOTO;
			mOutputFile = FileUtils.getOutputMediaFile(photo ? 1 : 2, this);
			if(mOutputFile != null)
			{
				intent = new Intent(photo ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
				// The camera app gets the file through this app's FileProvider.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName()+".fileprovider", mOutputFile));
			}
		}
		else if(mRequestCode == Numbers.REQUEST_CODE_CHOOSE_PHOTO)
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		else if(mRequestCode == Numbers.REQUEST_CODE_CHOOSE_VIDEO)
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		
		if(intent != null)
			startActivityForResult(intent, mRequestCode);
		else
			finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Dlog.d(CLASS_NAME+".onActivityResult()", "requestCode = "+requestCode+", resultCode = "+resultCode, DEBUG_CLASS);
		
		if(resultCode != RESULT_OK)
		{
			setResult(resultCode);
			finish();
		}
		else if(requestCode == Numbers.REQUEST_CODE_TAKE_PHOTO)
			showCropFragment(new MediaItem(1, Uri.fromFile(mOutputFile)));
		else if(requestCode == Numbers.REQUEST_CODE_CHOOSE_PHOTO)
			showCropFragment(new MediaItem(1, data.getData()));
		else if(requestCode == Numbers.REQUEST_CODE_TAKE_VIDEO)
			onSuccess(new MediaItem(2, Uri.fromFile(mOutputFile)));
		else if(requestCode == Numbers.REQUEST_CODE_CHOOSE_VIDEO)
			onSuccess(new MediaItem(2, data.getData()));
	}
	
	/**
	 * Crops are square with a fixed frame, like the posts, and go to a new temp file.
	 */
	private void showCropFragment(MediaItem mediaItem)
	{
		MediaOptions mediaOptions = new MediaOptions(1, 1, true, false, null);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, PhotoCropFragment.newInstance(mediaItem, mediaOptions))
				.addToBackStack(null)
				.commit();
	}
	
	@Override
	public void onSuccess(MediaItem mediaItem)
	{
		ArrayList<MediaItem> mediaItems = new ArrayList<>();
		mediaItems.add(mediaItem);
		setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_MEDIA_SELECTED, mediaItems));
		finish();
	}
}
