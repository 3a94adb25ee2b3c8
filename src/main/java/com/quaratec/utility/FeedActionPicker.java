/*
 * Turns the overflow-menu choices for a feed item into actions: a media post or a forum thread can
 * be reported, edited, deleted, shared or, for media, saved to the device. Each launch method
 * shows a dialog fragment and registers a listener. That listener either forwards the choice to
 * the caller's MediaActionProvider or runs a local flow here. Share and save first fetch the file
 * bytes in the background, then continue in a callback that writes them to the MediaStore or to
 * public storage and starts a send intent or a media scan. Shared state is one loading dialog used
 * by both share flows, and one notification builder plus a handler used by every download
 * notification.
 */
package com.quaratec.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quaratec.R;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.fragments.FragmentDialogMediaAction;
import com.quaratec.fragments.FragmentDialogThreadAction;
import com.quaratec.widget.HomeFeedForumThreadViewHolder;
import com.quaratec.widget.HomeFeedViewHolder;
import com.parse.GetDataCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Holds no state between actions apart from the loading dialog and the notification objects, so
 * one instance can serve many feed items as long as its activity is alive.
 */
public class FeedActionPicker {

    public static final String CLASS_NAME = FeedActionPicker.class.getSimpleName();
    public static final boolean DEBUG_THIS = true;
    public static final boolean DEBUG_METHOD_CALLS = false;

    /**
     * Used as the host for dialogs, fragments, intents and resources, and checked with
     * isFinishing() before any background callback touches the UI.
     */
    private final Activity mActivity;
    /**
     * Receives every action that changes server data: report, edit and delete. Only sharing,
     * saving and toggling a thread are done in this class.
     */
    private final MediaActionProvider mActionProvider;

    /**
     * Set by each share call and dismissed by hideProgress(). A second share started before the
     * first finishes overwrites the reference.
     */
    MaterialDialog mLoadingDialog;

    NotificationManager notifyManager;
    /**
     * A single builder is reused for every notification. cancelDownloadNotification() only changes
     * the text, so the title, icon, colour and progress bar set by the last
     * showDownloadNotification() call stay in place.
     */
    NotificationCompat.Builder builder;
    /**
     * Runs the delayed cancel runnables that clear notification id 0 after 5000 ms.
     * showDownloadNotification() clears its queue so an old timer cannot remove a newer
     * notification.
     */
    final Handler notificationCanceller;

    /**
     * Callback set implemented by the screen that owns the feed. Each operation is overloaded for
     * ForumThread and Media, and the edit methods receive either a matching view holder or null.
     */
    public interface MediaActionProvider {

        void report(ForumThread thread);

        void editThread(ForumThread thread, RecyclerView.ViewHolder viewHolder);

        void delete(ForumThread thread);

        void report(Media media);

        void delete(Media mMedia);

        void editMediaCaption(Media media, RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Both the notification service and the builder are taken from the application context. new
     * Handler() binds to the looper of the calling thread, so the delayed cancels run on that
     * thread.
     */
    public FeedActionPicker(Activity activity, MediaActionProvider actionProvider) {
        mActivity = activity;
        mActionProvider = actionProvider;
        notifyManager =
                (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(activity.getApplicationContext());
        notificationCanceller = new Handler();
    }

    public void launchMediaAction(final Media media,
                                  final RecyclerView.ViewHolder holder) {
        Dlog.d(
                CLASS_NAME + " .launchMediaAction()",
                "launchMediaAction: " + media,
                DEBUG_THIS);

        // The fragment is shown under the fixed tag "FragmentDialogMediaAction". Any fragment
        // already under that tag is removed in the same transaction, so at most one action dialog
        // is open at a time.
        final FragmentDialogMediaAction dialogFragment =
                FragmentDialogMediaAction.newInstance(media);
        FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
        Fragment prev = mActivity.getFragmentManager().findFragmentByTag(
                "FragmentDialogMediaAction");
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding to the back stack lets the back button close the dialog and undo the transaction.
        ft.addToBackStack(null);

        dialogFragment.show(ft, "FragmentDialogMediaAction");
        // The listener is set after show(). It only has to be in place before the user picks an
        // option, and the choice arrives later as a view id.
        dialogFragment.setListener(new FragmentDialogMediaAction.Listener() {
                    @Override
                    public void onAction(int choice) {
                        switch (choice) {
                            case R.id.feed_option_report:
                                // Only a user who is not an anonymous Parse user can report.
                                // Guests get the sign-up prompt, labelled with the event name that
                                // is passed in.
                                if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                                    mActionProvider.report(media);

                                } else {

                                    Utils.promptGuestForSignUp(
                                            mActivity,
                                            "Dialog Choice - Report");
                                }
                                break;

                            case R.id.feed_option_btn_edit_caption:
                                // The holder is forwarded only when it is a HomeFeedViewHolder.
                                // Any other holder type is replaced by null, so the provider must
                                // handle a null holder.
                                if (holder != null &&
                                        holder instanceof HomeFeedViewHolder) {
                                    mActionProvider.editMediaCaption(media, holder);
                                } else {
                                    mActionProvider.editMediaCaption(media, null);
                                }
                                break;

                            case R.id.feed_option_delete:
                                delete(media);
                                break;

                            // The Instagram option and the generic share option fall through to
                            // the same share flow. There is no separate Instagram path.
                            case R.id.feed_option_instagram:
                            case R.id.feed_option_share:
                                share(media);
                                break;

                            case R.id.feed_option_save:
                                saveToGallery(media);
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Asks for confirmation before anything is deleted. The analytics click is logged when the
     * dialog opens, but provider.delete runs only when the Delete button is pressed.
     */
    private void delete(final Media media) {
        Dlog.d(CLASS_NAME + " .delete()", "delete: " + media, DEBUG_THIS);

        Utils.trackThisEventWithGA(mActivity,
                mActivity.getString(R.string.ga_category_home_activity),
                mActivity.getString(R.string.ga_action_click),
                mActivity.getString(R.string.ga_label_delete_post));

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Confirm Deletion");
        builder.setMessage("Delete this post?");

        builder.setPositiveButton("Delete",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Delete post
                        if (media.getType().equals("video")) {
                            GoogleAnalyticsUtils.trackThisEvent("More", "Delete", "Video");
                        } else {
                            GoogleAnalyticsUtils.trackThisEvent("More", "Delete", "Photo");
                        }
                        mActionProvider.delete(media);
                        dialog.dismiss();
                    }
                }
        );
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Dismiss dialog
                dialogInterface.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same confirmation flow as the media overload, but only the generic click event is tracked,
     * with the thread-delete label.
     */
    private void delete(final ForumThread thread) {
        Dlog.d(CLASS_NAME + " .delete()", "delete: " + thread, DEBUG_THIS);

        Utils.trackThisEventWithGA(mActivity,
                mActivity.getString(R.string.ga_category_home_activity),
                mActivity.getString(R.string.ga_action_click),
                mActivity.getString(R.string.ga_label_delete_thread));

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Confirm Deletion");
        builder.setMessage("Delete this post?");

        builder.setPositiveButton("Delete",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Delete post
                        mActionProvider.delete(thread);
                        dialog.dismiss();
                    }
                }
        );
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Dismiss dialog
                dialogInterface.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A media item with no type gets the error dialog straight away, with no download. Otherwise a
     * loading dialog stays up while the file bytes are fetched, and every branch of the callback
     * that reaches the UI dismisses it before an error dialog or a share chooser opens.
     */
    private void share(final Media media) {
        if (media != null && media.getType() != null) {

            Utils.trackThisEventWithGA(mActivity,
                    mActivity.getString(R.string.ga_category_home_activity),
                    mActivity.getString(R.string.ga_action_click),
                    mActivity.getString(R.string.ga_label_share) + " " + media.getType());

            mLoadingDialog = Utils.showLoadingDialog(mActivity, "Please wait ...");

            media.getFile().getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {

                    // Skip if the activity is going away
                    if (mActivity.isFinishing()) {
                        return;
                    }

                    // Only the exact type "image" takes the bitmap path. Every other type, "video"
                    // included, is treated as a video file.
                    if (media.getType().equals("image")) {

                        String imagePath = null;

                        try {
                            // Decodes the downloaded bytes and inserts the bitmap into the system
                            // image store. insertImage returns the new content URI as a string, or
                            // null when the insert fails, and that null is handled just below.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(data,
                                    0, data.length);

                            imagePath = MediaStore.Images.Media.insertImage(
                                    mActivity.getContentResolver(), bitmap, null, null);

                        } catch (Exception ex) {
                            // Any exception thrown while decoding or inserting, such as running
                            // out of memory on a large image, ends here. It is reported with the
                            // low-memory message.
                            Dlog.d(CLASS_NAME + ".share()", "\nEXCEPTION:\n"
                                    + ex.getMessage(), DEBUG_THIS);

                            hideProgress();
                            Utils.showErrorMsgDialog(
                                    mActivity, mActivity.getResources().getString(
                                            R.string.dialog_low_memory));
                            return;
                        }

                        if (imagePath == null) {
                            // show error
                            hideProgress();
                            Utils.showErrorMsgDialog(
                                    mActivity, mActivity.getResources().getString(
                                            R.string.dialog_cannot_share_image));
                            return;
                        }

                        hideProgress();

                        // The content URI from the MediaStore is shared, not raw bytes, so the
                        // receiving app reads the image through the content resolver. The caption
                        // goes along as the title.
                        Uri imageUri =  Uri.parse(imagePath);
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("image/*");
                        intent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
                        intent.putExtra(Intent.EXTRA_TITLE, media.getCaption());
                        mActivity.startActivity(intent);

                    } else {
                        // media is a video
                        try {
                            // The video is written to the public Downloads folder as the remote
                            // file name plus ".mp4". For a remote name "abc" the path is
                            // Downloads/abc.mp4, and a later share of the same file overwrites it.
                            File native_media = new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS), media.getFile().getName() + ".mp4");
                            FileOutputStream fileOutputStream = new FileOutputStream(native_media);
                            try {
                                fileOutputStream.write(data);
                            } finally {
                                // Closing in finally releases the file even if write() throws. The
                                // exception still reaches the outer catch, which shows the share
                                // error.
                                fileOutputStream.close();
                            }

                            hideProgress();

                            Uri videoUri = Uri.fromFile(native_media);
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("video/*");
                            intent.putExtra(android.content.Intent.EXTRA_STREAM, videoUri);
                            mActivity.startActivity(intent);

                        } catch (Exception ex) {
                            // show error
                            hideProgress();
                            Utils.showErrorMsgDialog(
                                    mActivity, mActivity.getResources().getString(
                                            R.string.dialog_cannot_share_media_message));
                        }
                    }
                }
            });
        } else {
            Utils.showErrorMsgDialog(
                    mActivity,
                    mActivity.getResources().getString(R.string.dialog_cannot_share_media_message));
        }
    }

    /**
     * Saves by downloading the bytes and writing them into the app's DCIM folder. A "Downloading"
     * notification is posted before the fetch starts, and the outcome is reported by replacing
     * that notification with a completed or failed message.
     */
    private void saveToGallery(final Media media) {
        if (media != null && media.getType() != null) {

            // Analytics counts only "video" as video. The save branch below tests for "image", so
            // any third type is tracked as a photo but saved as .mp4.
            if (media.getType().equals("video")) {
                GoogleAnalyticsUtils.trackThisEvent("More", "Save", "Video");
            } else {
                GoogleAnalyticsUtils.trackThisEvent("More", "Save", "Photo");
            }

            showDownloadNotification("Downloading", media.getType());

            media.getFile().getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {

                    // No dialog or toast is shown from this callback, so a finishing activity
                    // leaves the "Downloading" notification in place.
                    if (mActivity == null || mActivity.isFinishing()) {
                        return;
                    }

                    try {
                        if (media.getType().equals("image")) {

                            final Bitmap bitmap;

                            try {
                                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            } catch (Exception ex) {
                                // A decode exception marks the notification "Download failed",
                                // which is then cleared after 5000 ms.
                                cancelDownloadNotification("failed");
                                return;
                            }

                            final Bitmap mBitmap;

                            mBitmap = bitmap;

                            // BitmapFactory returns null instead of throwing when the bytes are
                            // not a decodable image, so this check covers the other failure mode.
                            if (mBitmap == null) {
                                cancelDownloadNotification("failed");
                                return;
                            }

                            // The object id is the file name. Saving the same post twice
                            // overwrites the earlier DCIM/<app name>/<objectId>.png.
                            saveImageToGallery(mActivity, media.getObjectId(), mBitmap);

                        } else {
                            // video
                            saveVideoToGallery(mActivity, media.getObjectId(), data);
                        }

                    } catch (Exception ex) {
                        // show error
                        Dlog.d(CLASS_NAME + ".saveToGallery()", "\nEXCEPTION:\n"
                                + ex.getMessage(), DEBUG_THIS);
                        // Catches failures from either save helper that escape their own handling,
                        // so the notification never stays stuck at "Downloading".
                        cancelDownloadNotification("failed");
                    }
                }
            });
        } else {
            Utils.showErrorMsgDialog(
                    mActivity,
                    mActivity.getResources().getString(R.string.dialog_cannot_save_media_message));
        }
    }

    /**
     * Writes the bitmap as a PNG, where the quality argument 0 is ignored because PNG is lossless.
     * On success it triggers a media scan and posts the completed notification, and on failure the
     * failed one. A null bitmap writes nothing and leaves the notification unchanged.
     */
    public void saveImageToGallery(Activity activity, String fileName, Bitmap bitmap) {
        File imageFile = new File(getGalleryDirectory(), fileName + ".png");

        if (bitmap != null) {
            boolean imageSaved = false;
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(imageFile);
                // imageSaved stays false if the stream cannot be opened, so a missing directory or
                // denied storage access ends in the failed notification.
                imageSaved = bitmap.compress(Bitmap.CompressFormat.PNG, 0, fileOutputStream);
            } catch (FileNotFoundException e) {
                Dlog.e(CLASS_NAME + ".saveImageToGallery()", "Exception: " + e.getMessage(), DEBUG_THIS);
            } finally {
                if (fileOutputStream != null) {
                    try {
                        // Flush and close run in finally so the file is released whether or not
                        // compress() succeeded. Errors here are only logged and do not change
                        // imageSaved.
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    } catch (IOException e) {
                        Dlog.e(CLASS_NAME + ".saveImageToGallery()", "Exception: " + e.getMessage(), DEBUG_THIS);
                    }
                }
            }

            if (imageSaved) {
                updateGalleryDb(activity, imageFile);
                showDownloadNotification("Download completed", "image");
            } else {
                cancelDownloadNotification("failed");
            }
        }
    }

    /**
     * Writes the raw downloaded bytes unchanged as <fileName>.mp4 in the gallery directory.
     * videoSaved becomes true only after both the write and the scan request succeed.
     */
    private void saveVideoToGallery(Activity activity, String fileName, byte[] data) {
        File videoFile = new File(getGalleryDirectory(), fileName + ".mp4");

        boolean videoSaved = false;

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(videoFile);
            try {
                fileOutputStream.write(data);
            } finally {
                fileOutputStream.close();
            }

            // The scan is requested before videoSaved is set. An exception from the broadcast is
            // therefore treated as a failed save, even though the file is already on disk.
            updateGalleryDb(activity, videoFile);
            videoSaved = true;

        } catch (Exception e) {
            cancelDownloadNotification("failed");
        }

        if (videoSaved) {
            showDownloadNotification("Download completed", "video");
        }
    }

    /**
     * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE for the file URI so the system media scanner
     * indexes the new file and gallery apps list it without a rescan of the whole storage.
     */
    private static void updateGalleryDb(Activity activity, File imageFile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(imageFile);
        mediaScanIntent.setData(contentUri);
        activity.sendBroadcast(mediaScanIntent);
    }

    /**
     * Resolves DCIM/<app name> in public external storage and creates the folder and its parents
     * when missing. The return value of mkdirs is not checked, so a failure shows up later when
     * the output stream cannot be opened.
     */
    private File getGalleryDirectory() {
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM),
                mActivity.getString(R.string.app_name));

        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        return mediaStorageDir;
    }

    /**
     * Shows a long toast only while the activity is alive, so a late caller cannot show a toast
     * for a finishing screen.
     */
    private void showMessage(String message) {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }

        Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Mirrors launchMediaAction for forum threads. It uses the same fragment tag, so an open media
     * dialog is replaced by the thread dialog and the other way round.
     */
    public void launchThreadAction(final ForumThread thread,
                                   final RecyclerView.ViewHolder holder) {
        Dlog.d(
                CLASS_NAME + " .launchMediaAction()",
                "launchMediaAction: " + thread,
                DEBUG_THIS);

        final FragmentDialogThreadAction dialogFragment =
                FragmentDialogThreadAction.newInstance(thread);
        FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
        Fragment prev = mActivity.getFragmentManager().findFragmentByTag(
                "FragmentDialogMediaAction");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        dialogFragment.show(ft, "FragmentDialogMediaAction");
        dialogFragment.setListener(new FragmentDialogThreadAction.Listener() {
            @Override
            public void onAction(int choice) {
                switch (choice) {
                    case R.id.feed_option_report:
                        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                            mActionProvider.report(thread);

                        } else {

                            Utils.promptGuestForSignUp(
                                    mActivity,
                                    "Dialog Choice - Report");
                        }
                        break;

                    // Open/close is applied locally on the thread object rather than through the
                    // provider.
                    case R.id.feed_option_open_close:
                        toggleThreadOpenClose(thread);
                        break;

                    case R.id.feed_option_btn_edit_thread:
                        // As with captions, only a HomeFeedForumThreadViewHolder is forwarded. Any
                        // other holder becomes null.
                        if (holder != null &&
                                holder instanceof HomeFeedForumThreadViewHolder) {
                            mActionProvider.editThread(thread, holder);
                        } else {
                            mActionProvider.editThread(thread, null);
                        }
                        break;

                    case R.id.feed_option_delete:
                        delete(thread);
                        break;

                    case R.id.feed_option_share:
                        share(thread);
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * Picks the share format from the thread's contents. With a file and no video thumbnail it
     * shares an image, with a thumbnail it shares a video, and with no file it shares the title as
     * plain text. A null thread does nothing at all, not even an error dialog.
     */
    private void share(final ForumThread thread) {
        if (thread != null) {

            Utils.trackThisEventWithGA(mActivity,
                    mActivity.getString(R.string.ga_category_home_activity),
                    mActivity.getString(R.string.ga_action_click),
                    mActivity.getString(R.string.ga_label_share) + " THREAD");

            mLoadingDialog = Utils.showLoadingDialog(mActivity, "Please wait ...");

            // The loading dialog is shown before this check, so the text-only branch below must
            // dismiss it itself.
            if (thread.getFile() != null) {
                thread.getFile().getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] data, ParseException e) {

                        if (mActivity == null || mActivity.isFinishing()) {
                            return;
                        }

                        // The video thumbnail decides the type here, not a type field. A thread
                        // with a file and no thumbnail is always decoded as an image.
                        if (thread.getVideoThumbnail() == null) {

                            String imagePath = null;

                            try {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(data,
                                        0, data.length);

                                imagePath = MediaStore.Images.Media.insertImage(
                                        mActivity.getContentResolver(), bitmap, null, null);

                            } catch (Exception ex) {
                                Dlog.d(CLASS_NAME + ".share()", "\nEXCEPTION:\n"
                                        + ex.getMessage(), DEBUG_THIS);

                                hideProgress();
                                Utils.showErrorMsgDialog(
                                        mActivity, mActivity.getResources().getString(
                                                R.string.dialog_low_memory));

                                return;
                            }

                            // A null path means the MediaStore insert failed. The error branch and
                            // the success branch each dismiss the progress dialog themselves.
                            if (imagePath == null) {
                                // show error
                                hideProgress();
                                Utils.showErrorMsgDialog(
                                        mActivity, mActivity.getResources().getString(
                                                R.string.dialog_cannot_share_image));
                            } else {

                                hideProgress();

                                Uri imageUri =  Uri.parse(imagePath);
                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("image/*");
                                intent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
                                // The title is put in the title, subject and text extras so it
                                // appears whichever of them the receiving app reads.
                                intent.putExtra(Intent.EXTRA_TITLE, thread.getTitle());
                                intent.putExtra(Intent.EXTRA_SUBJECT, thread.getTitle());
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, thread.getTitle());
                                mActivity.startActivity(intent);
                            }
                        } else {
                            // thread is a video
                            try {
                                // Uses the same Downloads/<remote name>.mp4 location as the media
                                // share, so a thread and a media item with the same remote name
                                // share one file.
                                File native_media = new File(Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_DOWNLOADS), thread.getFile().getName() + ".mp4");
                                FileOutputStream fileOutputStream = new FileOutputStream(native_media);
                                try {
                                    fileOutputStream.write(data);
                                } finally {
                                    fileOutputStream.close();
                                }

                                hideProgress();

                                Uri videoUri = Uri.fromFile(native_media);
                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("video/*");
                                intent.putExtra(android.content.Intent.EXTRA_STREAM, videoUri);
                                intent.putExtra(Intent.EXTRA_TITLE, thread.getTitle());
                                intent.putExtra(Intent.EXTRA_SUBJECT, thread.getTitle());
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, thread.getTitle());
                                mActivity.startActivity(intent);

                            } catch (Exception ex) {
                                // show error
                                hideProgress();
                                Utils.showErrorMsgDialog(
                                        mActivity, mActivity.getResources().getString(
                                                R.string.dialog_cannot_share_thread_message));
                            }
                        }
                    }
                });
            } else {
                // This must be a text only thread
                hideProgress();
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TITLE, thread.getTitle());
                intent.putExtra(Intent.EXTRA_SUBJECT, thread.getTitle());
                intent.putExtra(android.content.Intent.EXTRA_TEXT, thread.getTitle());
                mActivity.startActivity(intent);
            }
        }
    }

    /**
     * Passes the negation of the current state. A closed thread (isClosed() true) calls
     * toggleOpenOrClosed(false), and an open one calls it with true.
     */
    private void toggleThreadOpenClose(final ForumThread thread) {
        thread.toggleOpenOrClosed(!thread.isClosed());
    }

    /* **********************   OTHER UTILTY METHODS  ****************************/

    public void showDownloadNotification(String downloadStatus, String mediaType) {
        // Clears every pending cancel runnable first. Otherwise a timer left from an earlier
        // completed or failed download could remove this newer notification before its 5000 ms
        // were up.
        notificationCanceller.removeCallbacksAndMessages(null);

        // The title is the app name plus the media type, for example "<app name> image" or "<app
        // name> video".
        String notifyTitle = mActivity.getApplicationContext().getResources()
                .getString(R.string.app_name) + " " + mediaType;

        builder.setContentTitle(notifyTitle)
                .setContentText(downloadStatus)
                .setSmallIcon(R.drawable.ic_notification);

        // Arguments (0, 0, true) show an indeterminate progress bar. The builder is never reset,
        // so the bar also stays on the completed and failed versions.
        builder.setProgress(0, 0, true);

        builder.setColor(mActivity.getApplicationContext()
                .getResources().getColor(R.color.primary));

        // Every update uses id 0, so each call replaces the single download notification instead
        // of adding a new one.
        notifyManager.notify(0, builder.build());

        // Only the exact string "Download completed" schedules removal. "Downloading" stays until
        // it is replaced by a later update.
        if (downloadStatus.equals("Download completed")) {
            Runnable cancelNotification = new Runnable() {
                @Override
                public void run() {
                    notifyManager.cancel(0);
                }
            };

            // After 5000 ms this removes the notification with id 0, unless a later update was
            // posted first.
            notificationCanceller.postDelayed(cancelNotification, 5000);
        }
    }

    /**
     * Changes only the text to "Download " plus the argument, for example "Download failed", and
     * reposts id 0. Unlike showDownloadNotification, it does not clear timers already queued on
     * the handler.
     */
    public void cancelDownloadNotification(String downloadError) {
        builder.setContentText("Download " + downloadError);

        notifyManager.notify(0, builder.build());

        Runnable cancelNotification = new Runnable() {
            @Override
            public void run() {
                notifyManager.cancel(0);
            }
        };

        // After 5000 ms notification id 0 is removed, unless a later showDownloadNotification call
        // has cleared this runnable first.
        notificationCanceller.postDelayed(cancelNotification, 5000);
    }

    /**
     * Dismisses the shared loading dialog only when one exists and is showing. A call with no
     * dialog open does nothing, so every share branch can call it without checking.
     */
    private void hideProgress() {

        if (mLoadingDialog != null &&
                mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

    }
}
