package com.quaratec.services;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.utility.Dlog;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Sends a video to the compression service (string compression_server_url), waits while the
 * service re-encodes it and downloads the result into the cache dir. Each step is posted as a
 * Compression*Event on the main thread to CoPhotoApplication.getVideoCompressionBus(), which the
 * screens join on every resume (a restarted compression reaches them only there), and shown in a
 * progress notification. getAsyncBus() carries no events. Service protocol: POST jobs (the video
 * bytes) gives {"id"}, GET jobs/id gives {"state", "progress"}, GET jobs/id/result the video.
 */
public class VideoCompressionUtils
{
	public static final String CLASS_NAME = VideoCompressionUtils.class.getSimpleName();
	public static final boolean DEBUG_CLASS = false;

	private static final int NOTIFICATION_ID = -1;
	private static final long POLL_INTERVAL = 500;

	private static final int PHASE_UPLOAD = 0;
	private static final int PHASE_COMPRESS = 1;
	private static final int PHASE_DOWNLOAD = 2;

	private final Context mContext;
	private final File mVideoFile;
	private final String mServerUrl;
	private final Bus mAsyncBus = new Bus(ThreadEnforcer.ANY);
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final NotificationManager mNotifyManager;
	private final NotificationCompat.Builder mBuilder;

	private volatile boolean mProcessing = false;
	private volatile int mPhase = PHASE_UPLOAD;
	private volatile String mJobId;
	private boolean mPaused = false;
	private Transfer mTransfer;

	public VideoCompressionUtils(Activity activity, File videoFile)
	{
		mContext = activity.getApplicationContext();
		mVideoFile = videoFile;
		mServerUrl = mContext.getString(R.string.compression_server_url);
		mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(mContext)
				.setContentTitle(mContext.getString(R.string.app_name))
				.setSmallIcon(R.drawable.ic_notification)
				.setColor(ContextCompat.getColor(mContext, R.color.primary));
	}

	public Bus getAsyncBus()
	{
		return mAsyncBus;
	}

	/**
	 * True from the start until the compressed file is downloaded, the process fails or it is
	 * canceled; a paused process still counts.
	 */
	public boolean isCurrentlyProcessing()
	{
		return mProcessing;
	}

	/**
	 * Starts over from the upload, stopping any run in progress.
	 */
	public void startCompressionProcess()
	{
		Dlog.d(CLASS_NAME + ".startCompressionProcess()", "video = " + mVideoFile, DEBUG_CLASS);
		stopTransfer();
		mPaused = false;
		mJobId = null;
		mPhase = PHASE_UPLOAD;
		mProcessing = true;
		mTransfer = new Transfer();
		mTransfer.start();
	}

	public void cancelCompression()
	{
		stopTransfer();
		mPaused = false;
		mProcessing = false;
		deleteNotification();
	}

	/**
	 * Stops the running step; resumeTransferIfNeeded runs it again (an upload or download from its
	 * start, a compression by polling the same job).
	 */
	public void pauseTransferIfNeeded()
	{
		if (mProcessing && !mPaused) {
			mPaused = true;
			stopTransfer();
		}
	}

	/**
	 * @return true when a paused process was restarted.
	 */
	public boolean resumeTransferIfNeeded()
	{
		if (mProcessing && mPaused) {
			mPaused = false;
			mTransfer = new Transfer();
			mTransfer.start();
			return true;
		}
		return false;
	}

	public void deleteNotification()
	{
		mNotifyManager.cancel(NOTIFICATION_ID);
	}

	private void stopTransfer()
	{
		if (mTransfer != null) {
			mTransfer.halt();
			mTransfer = null;
		}
	}

	private void showNotification(int textId, int progress, boolean showProgress)
	{
		mBuilder.setContentText(mContext.getString(textId)).setProgress(showProgress ? 100 : 0, progress, false);
		mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * One run of the process from the current phase on; halt() ends it without further events.
	 */
	private class Transfer extends Thread
	{
		private volatile boolean mStopped = false;
		private volatile HttpURLConnection mConnection;

		void halt()
		{
			mStopped = true;
			interrupt();
			final HttpURLConnection connection = mConnection;
			if (connection != null) {
				connection.disconnect();
			}
		}

		@Override
		public void run()
		{
			try {
				if (mPhase == PHASE_UPLOAD) {
					post(new CompressionUploadStartedEvent());
					showNotification(R.string.video_compression_uploading, 0, true);
					final String jobId = upload();
					checkStopped();
					mJobId = jobId;
					mPhase = PHASE_COMPRESS;
					post(new CompressionUploadFinishedEvent(true));
				}
				if (mPhase == PHASE_COMPRESS) {
					post(new CompressionStartedEvent());
					showNotification(R.string.video_compression_compressing, 0, true);
					final boolean compressed = awaitCompression();
					checkStopped();
					if (!compressed) {
						throw new IOException("compression failed");
					}
					mPhase = PHASE_DOWNLOAD;
					post(new CompressionFinishedEvent(true));
				}
				post(new CompressionDownloadStartedEvent());
				showNotification(R.string.video_compression_downloading, 0, true);
				final File compressedFile = download();
				checkStopped();
				mProcessing = false;
				showNotification(R.string.video_compression_compression_success, 0, false);
				post(new CompressionDownloadFinishedEvent(compressedFile));
			} catch (InterruptedException e) {
				Dlog.d(CLASS_NAME + ".Transfer.run()", "stopped in phase " + mPhase, DEBUG_CLASS);
			} catch (IOException | JSONException | RuntimeException e) {
				if (mStopped) {
					return;
				}
				Dlog.e(CLASS_NAME + ".Transfer.run()", "phase " + mPhase + ": " + e, true);
				mProcessing = false;
				showNotification(R.string.video_compression_failed, 0, false);
				if (mPhase == PHASE_UPLOAD) {
					post(new CompressionUploadFinishedEvent(false));
				} else if (mPhase == PHASE_COMPRESS) {
					post(new CompressionFinishedEvent(false));
				} else {
					post(new CompressionDownloadFinishedEvent(null));
				}
			}
		}

		private String upload() throws IOException, JSONException, InterruptedException
		{
			final HttpURLConnection connection = open("jobs");
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setFixedLengthStreamingMode(mVideoFile.length());
			try (InputStream in = new FileInputStream(mVideoFile); OutputStream out = connection.getOutputStream()) {
				copy(in, out, mVideoFile.length(), true);
			}
			return readJson(connection).getString("id");
		}

		private boolean awaitCompression() throws IOException, JSONException, InterruptedException
		{
			int lastProgress = -1;
			while (true) {
				checkStopped();
				final JSONObject status = readJson(open("jobs/" + mJobId));
				final String state = status.getString("state");
				final int progress = status.getInt("progress");
				if (progress != lastProgress) {
					lastProgress = progress;
					post(new CompressionProgressEvent(progress, progress + "%"));
					showNotification(R.string.video_compression_compressing, progress, true);
				}
				if ("done".equals(state) || "failed".equals(state)) {
					return "done".equals(state);
				}
				Thread.sleep(POLL_INTERVAL);
			}
		}

		private File download() throws IOException, InterruptedException
		{
			final HttpURLConnection connection = open("jobs/" + mJobId + "/result");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			final File compressedFile = File.createTempFile("compressed_", ".mp4", mContext.getCacheDir());
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(compressedFile)) {
				copy(in, out, connection.getContentLength(), false);
			} catch (IOException | InterruptedException e) {
				compressedFile.delete();
				throw e;
			}
			return compressedFile;
		}

		/**
		 * Copies the stream, posting upload or download progress whenever the percentage changes.
		 */
		private void copy(InputStream in, OutputStream out, long total, boolean upload) throws IOException, InterruptedException
		{
			final byte[] buffer = new byte[16 * 1024];
			long done = 0;
			int lastProgress = -1;
			int count;
			while ((count = in.read(buffer)) != -1) {
				checkStopped();
				out.write(buffer, 0, count);
				checkStopped();
				done += count;
				final int progress = total > 0 ? (int) (done * 100 / total) : 0;
				if (progress != lastProgress) {
					lastProgress = progress;
					post(upload ? new CompressionUploadProgressEvent(progress, progress + "%")
							: new CompressionDownloadProgressEvent(progress, progress + "%"));
					showNotification(upload ? R.string.video_compression_uploading : R.string.video_compression_downloading, progress, true);
				}
			}
		}

		private HttpURLConnection open(String path) throws IOException
		{
			final HttpURLConnection connection = (HttpURLConnection) new URL(mServerUrl + path).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(60000);
			mConnection = connection;
			return connection;
		}

		private JSONObject readJson(HttpURLConnection connection) throws IOException, JSONException
		{
			final int code = connection.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code);
			}
			// An empty body throws NoSuchElementException, which fails the step like bad JSON.
			try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8")) {
				return new JSONObject(body.useDelimiter("\\A").next());
			}
		}

		private void checkStopped() throws InterruptedException
		{
			if (mStopped) {
				throw new InterruptedException();
			}
		}

		/**
		 * Hands the event to the bus on the main thread, where the subscribers touch their views.
		 */
		private void post(final Object event)
		{
			if (mStopped) {
				return;
			}
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					CoPhotoApplication.getVideoCompressionBus().post(event);
				}
			});
		}
	}
}
