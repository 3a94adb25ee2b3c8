/*
 * Opens the comment action dialog for a given media item and comment, and turns the chosen option
 * into callbacks on a provider. The picker holds the hosting activity and the provider only
 * through weak references, so it does not keep them from being garbage-collected. Delete first
 * asks for confirmation in an alert, while Report goes straight to the provider.
 */
package com.quaratec.feed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;

import com.quaratec.cloud.Media;
import com.quaratec.cloud.MediaComments;

import java.lang.ref.WeakReference;

public class ActivityActionPicker {

    public static final String CLASS_NAME = ActivityActionPicker.class.getSimpleName();
    public static final boolean DEBUG_THIS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;

    private WeakReference<Activity> mActivity;
    private WeakReference<ActivityActionProvider> mActionProvider;

    /**
     * Default constructor
     * @param activity Reference to calling activity
     * @param provider Reference to class used for callbacks
     */
    public ActivityActionPicker(Activity activity, ActivityActionProvider provider) {
        mActivity = new WeakReference<>(activity);
        mActionProvider = new WeakReference<>(provider);
    }

    public void launchActivityAction(final Media media, final MediaComments mediaComment) {
        final ActivityActionDialog dialog = ActivityActionDialog.newInstance(media, mediaComment);
        // Any dialog already shown under the same tag is removed in this same transaction, so at
        // most one copy is on screen. The transaction is also put on the back stack, so Back
        // undoes the show.
        FragmentTransaction transaction = mActivity.get().getFragmentManager().beginTransaction();
        Fragment prev = mActivity.get().getFragmentManager().findFragmentByTag(ActivityActionDialog.TAG);
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);
        dialog.show(transaction, ActivityActionDialog.TAG);
        // The listener is attached after show() has been called. Taps only arrive later from the
        // user, by which point it is in place.
        dialog.setListener(new ActivityActionDialog.Listener() {
            @Override
            public void onAction(int id) {
                // Any id other than the two action codes falls through with no effect.
                switch(id) {
                    case ActivityActionDialog.ACTION_DELETE:
                        delete(mediaComment);
                        break;
                    case ActivityActionDialog.ACTION_REPORT:
                        mActionProvider.get().report(mediaComment);
                        break;
                }
            }
        });
    }

    private void delete(final MediaComments mediaComment) {
        // The provider's delete is reached only through the positive button. Cancel just closes
        // the alert.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity.get());
        builder.setTitle("Confirm Deletion");
        builder.setMessage("Delete this comment?");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActionProvider.get().delete(mediaComment);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The picker's owner implements this to carry out the actual deletion or report for a chosen
     * comment.
     */
    public static interface ActivityActionProvider {
        public void delete(MediaComments mediaComment);
        public void report(MediaComments mediaComment);
    }
}
