package com.quaratec.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quaratec.R;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Utils;
import com.quaratec.videoFilters.FramesExtractorTask;
import com.quaratec.videoFilters.OnFrameClickListener;

import java.io.File;
import java.util.List;

/**
 * Shows the frames of the video in the "videoPath" extra as a horizontal strip. FramesExtractorTask
 * fills the strip and publishes the frame files in imageListWithPath (same index as the views);
 * a tapped frame becomes the marked one.
 */
public class EditVideoFilterActivity extends AppCompatActivity implements OnFrameClickListener {

	public static final boolean DEBUG_CLASS = false;
	public static final String CLASS_NAME = EditVideoFilterActivity.class.getSimpleName();

	public static List<File> imageListWithPath;

	private LinearLayout mFramesStrip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HorizontalScrollView scrollView = new HorizontalScrollView(this);
		mFramesStrip = new LinearLayout(this);
		scrollView.addView(mFramesStrip);
		setContentView(scrollView);

		String videoPath = getIntent().getStringExtra("videoPath");
		Dlog.d(CLASS_NAME + " .onCreate()", "videoPath = " + videoPath, DEBUG_CLASS);
		new FramesExtractorTask(this, mFramesStrip, this).execute(new File(videoPath));
	}

	/**
	 * Gives the clicked frame the look ImageUtils gives the first frame (larger, primary colour
	 * border) and sets every other frame back to the plain size.
	 */
	@Override
	public void onFrameClicked(int frameNum) {
		for (int i = 0; i < mFramesStrip.getChildCount(); i++) {
			ImageView frame = (ImageView) mFramesStrip.getChildAt(i);
			boolean selected = (i == frameNum);
			int size = selected ? Utils.dpToPx(100) + 100 : Utils.dpToPx(100);
			int padding = selected ? Utils.dpToPx(2) : 0;
			frame.setLayoutParams(new LinearLayout.LayoutParams(size, size));
			frame.setPadding(padding, padding, padding, padding);
			frame.setBackgroundColor(selected ? ContextCompat.getColor(this, R.color.primary) : Color.TRANSPARENT);
			frame.setCropToPadding(true);
		}
	}
}
