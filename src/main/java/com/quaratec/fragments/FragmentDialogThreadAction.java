/*
 * Shows a title-less options dialog with a transparent background for one forum thread and reports
 * the tapped button. newInstance records in the arguments whether the current user created the
 * thread and whether it is closed. onCreateView reads those flags to show either the owner actions
 * (delete, open or close, edit) or the report action, and to label the open-close button. Every
 * button goes through onClick, which passes the view id to the listener and closes the dialog. The
 * listener is a plain field, so it must be set again with setListener after recreation.
 */
package com.quaratec.fragments;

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
import com.quaratec.cloud.ForumThread;
import com.quaratec.utility.Dlog;
import com.parse.ParseUser;

public class FragmentDialogThreadAction extends DialogFragment implements View.OnClickListener {

    private static final boolean DEBUG_METHOD_CALLS = false;
    private static final boolean DEBUG_THIS = false;
    private static final String CLASS_NAME = FragmentDialogThreadAction.class.getSimpleName();

    /**
     * Each action constant is the id of its own button, so the value handed to onAction equals one
     * of these constants.
     */
    public static final int ACTION_DELETE = R.id.feed_option_delete;
    public static final int ACTION_OPEN_CLOSE = R.id.feed_option_open_close;
    public static final int ACTION_EDIT_THREAD = R.id.feed_option_btn_edit_thread;
    public static final int ACTION_REPORT = R.id.feed_option_report;
    public static final int ACTION_SHARE = R.id.feed_option_share;

    public static final String TAG = "FragmentDialogMediaAction";

    private static final String PARAM_OWNER = "owner";
    private static final String PARAM_THREAD_CLOSED = "threadClosed";

    private Listener mListener;

    public static FragmentDialogThreadAction newInstance(ForumThread thread) {
        FragmentDialogThreadAction fragment = new FragmentDialogThreadAction();
        Bundle args = new Bundle();
        // Ownership is decided by comparing object ids, which needs a creator with an id and a
        // logged-in user. ParseUser.getCurrentUser returns null when nobody is logged in, and this
        // line then throws NullPointerException.
        args.putBoolean(PARAM_OWNER, thread.getCreator().getObjectId().equals(ParseUser.getCurrentUser().getObjectId()));
        args.putBoolean(PARAM_THREAD_CLOSED, thread.isClosed());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must come before the dialog receives its content, which DialogFragment sets only after
        // this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // set translucent background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_thread_option, container, false);

        Button btnDeletePost = (Button) view.findViewById(R.id.feed_option_delete);
        btnDeletePost.setOnClickListener(this);

        Button btnOpenCloseThread = (Button) view.findViewById(R.id.feed_option_open_close);
        btnOpenCloseThread.setOnClickListener(this);

        Button btnEditThread = (Button) view.findViewById(R.id.feed_option_btn_edit_thread);
        btnEditThread.setOnClickListener(this);

        Button btnReportThread = (Button) view.findViewById(R.id.feed_option_report);
        btnReportThread.setOnClickListener(this);

        Button btnShareThread = (Button) view.findViewById(R.id.feed_option_share);
        btnShareThread.setOnClickListener(this);

        final View reportDividerView = view.findViewById(R.id.feed_option_report_divider);
        final View viewOpenCloseEditDivider = view.findViewById(R.id.feed_option_view_open_close_edit_divider);
        final View viewDeleteEditDivider = view.findViewById(R.id.feed_option_view_delete_edit_divider);

        // Without arguments, all buttons keep the visibility and text given in the layout.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            boolean owner = bundle.getBoolean(PARAM_OWNER, false);
            // Both flags default to false, so a bundle lacking them gets the non-owner layout and
            // the close-thread label.
            boolean threadClosed = bundle.getBoolean(PARAM_THREAD_CLOSED, false);

            btnDeletePost.setVisibility(owner ? View.VISIBLE : View.GONE);

            viewDeleteEditDivider.setVisibility(owner ? View.VISIBLE : View.GONE);

            // The label offers the opposite of the stored state: a closed thread shows the
            // open-thread string, and an open one shows the close-thread string.
            btnOpenCloseThread.setText(threadClosed ? R.string.menu_open_thread : R.string.menu_close_thread);
            btnOpenCloseThread.setVisibility(owner ? View.VISIBLE: View.GONE);
            viewOpenCloseEditDivider.setVisibility(owner ? View.VISIBLE : View.GONE);

            btnEditThread.setVisibility(owner ? View.VISIBLE : View.GONE);

            // Report and its divider show only for non-owners, so they never appear alongside the
            // owner actions.
            btnReportThread.setVisibility(owner ? View.GONE : View.VISIBLE);
            reportDividerView.setVisibility(owner ? View.GONE : View.VISIBLE);

            // The share label is fixed because this dialog has no media type to vary it by.
            btnShareThread.setText("Share Thread");
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // Without a listener, a tap only closes the dialog. The listener runs before dismiss,
        // while the fragment is still attached.
        if (mListener != null) {
            mListener.onAction(view.getId());
        }
        dismiss();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onDestroy() {
        Dlog.d(CLASS_NAME + " .onDestroy()", "onDestroy", DEBUG_METHOD_CALLS);
        super.onDestroy();
    }

    public interface Listener {
        void onAction(int actionType);
    }
}
