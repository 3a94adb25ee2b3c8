/*
 * Shows a title-less, transparent-backed option dialog for a comment, with Delete and Report
 * buttons. Which buttons appear depends on two ownership flags captured in the arguments bundle
 * when the dialog is created. A tap on either button passes the button's view id to the registered
 * listener and closes the dialog.
 */
package com.quaratec.feed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.quaratec.R;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.MediaComments;

public class ActivityActionDialog extends DialogFragment implements View.OnClickListener {

    /**
     * The action codes are the button view ids themselves, so the id passed to the listener from
     * onClick can be compared directly against these constants.
     */
    public static final int ACTION_DELETE = R.id.comment_option_delete;
    public static final int ACTION_REPORT = R.id.comment_option_report;

    public static final String TAG = "ActivityActionDialog";

    private static final String PARAM_TYPE = "type";
    private static final String PARAM_MEDIA_CREATOR = "mediaCreator";
    private static final String PARAM_ACTIVITY_CREATOR = "creator";

    private Button mDeleteButton;
    private Button mReportButton;
    private View mReportDividerView;

    private ActivityActionDialog.Listener mListener;

    /**
     * Only two booleans are stored in the arguments, not the objects themselves. This keeps the
     * arguments to plain values that can be kept across fragment re-creation.
     */
    public static ActivityActionDialog newInstance(Media media, MediaComments mediaComment) {

        ActivityActionDialog fragment = new ActivityActionDialog();

        Bundle args = new Bundle();
        args.putBoolean(PARAM_MEDIA_CREATOR, media.currentUserIsCreator());
        args.putBoolean(PARAM_ACTIVITY_CREATOR, mediaComment.isCurrentUserCreator());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested here, before the dialog's content view is set, or
        // the window rejects the request.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        View v = inflater.inflate(R.layout.fragment_comment_option, container, false);

        mDeleteButton = (Button) v.findViewById(R.id.comment_option_delete);
        mDeleteButton.setOnClickListener(this);
        mReportButton = (Button) v.findViewById(R.id.comment_option_report);
        mReportButton.setOnClickListener(this);

        mReportDividerView = v.findViewById(R.id.comment_option_divider_delete);

        // When there are no arguments, each view keeps the visibility it was inflated with.
        if (args != null) {
            boolean mediaCreator = args.getBoolean(PARAM_MEDIA_CREATOR);
            boolean activityCreator = args.getBoolean(PARAM_ACTIVITY_CREATOR);
            // Delete stays visible if the user created either the media or the comment. For
            // example, owning the media but not the comment gives Delete and Report both visible.
            mDeleteButton.setVisibility((!mediaCreator && !activityCreator) ? View.GONE : View.VISIBLE);
            // Users cannot report their own comment, so Report and its divider are hidden
            // together. If the user created the comment, only Delete remains.
            mReportButton.setVisibility(activityCreator ? View.GONE : View.VISIBLE);
            mReportDividerView.setVisibility(activityCreator ? View.GONE : View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        // The dialog closes on every tap, even when no listener is set.
        if (mListener != null) {
            mListener.onAction(v.getId());
        }
        dismiss();
    }

    /**
     * Sets the listener that will be notified of events.
     * @param listener The listener to be notified of events.
     */
    public void setListener(ActivityActionDialog.Listener listener) {
        this.mListener = listener;
    }

    public interface Listener {

        /**
         * Called when an option is selected.
         *
         * @param id The view ID that was tapped.
         */
        void onAction(int id);
    }
}
