package com.quaratec.activities;

import android.net.Uri;

import com.quaratec.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;

public class PhotoScratchTest extends AppHost {
	@Test
	public void stream() throws Exception {
		File f = File.createTempFile("xyz", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
		com.quaratec.utility.optics.mediapicker.activities.MediaPickerActivityTest.jpeg(f, 10, 10);
		InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.fromFile(f));
		System.out.println("DBG read " + in.read());
		in.close();
		System.out.println("DBG closed");
	}
}
