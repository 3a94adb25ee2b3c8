/*
 * Shows a title-less options dialog with a transparent background for one media item and reports
 * which button was tapped. newInstance copies the creator flag and the media type from the Media
 * into the fragment arguments. onCreateView reads them back to decide which buttons and dividers
 * appear and how the share and download buttons are labelled. Every button routes to onClick,
 * which passes the tapped view's id to the listener given through setListener and then closes the
 * dialog. The listener lives only in a field, so a host must call setListener again after the
 * fragment is recreated.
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
import com.quaratec.cloud.Media;
import com.quaratec.utility.Dlog;

public class FragmentDialogMediaAction extends DialogFragment implements View.OnClickListener {

    private static final boolean DEBUG_METHOD_CALLS = false;
    private static final boolean DEBUG_THIS = false;
    private static final String CLASS_NAME = FragmentDialogMediaAction.class.getSimpleName();

    /**
     * Each action constant is the id of its button, so a listener can compare the id it gets in
     * onAction against these directly. The Instagram button has no constant here, but its id is
     * still passed on a tap.
     */
    public static final int ACTION_DELETE = R.id.feed_option_delete;
    public static final int ACTION_EDIT_CAPTION = R.id.feed_option_btn_edit_caption;
    public static final int ACTION_REPORT = R.id.feed_option_report;
    public static final int ACTION_SHARE = R.id.feed_option_share;
    public static final int ACTION_SAVE = R.id.feed_option_save;

    public static final String TAG = "FragmentDialogMediaAction";

    private static final String PARAM_OWNER = "owner";
    private static final String PARAM_TYPE = "type";

    private Listener mListener;

    /**
     * Only two plain values from the Media go into the arguments bundle, so they survive the
     * system recreating the fragment. media must be non-null.
     */
    public static FragmentDialogMediaAction newInstance(Media media) {
        FragmentDialogMediaAction fragment = new FragmentDialogMediaAction();
        Bundle                    args     = new Bundle();
        args.putBoolean(PARAM_OWNER, media.currentUserIsCreator());
        args.putString(PARAM_TYPE, media.getType());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the window receives its content, and DialogFragment
        // sets that content only after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // set translucent background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_option, container, false);

        Button btnDeletePost = (Button) view.findViewById(R.id.feed_option_delete);
        btnDeletePost.setOnClickListener(this);

        Button btnPostToInstagram = (Button) view.findViewById(R.id.feed_option_instagram);
        btnPostToInstagram.setOnClickListener(this);

        Button btnEditMediaCaption = (Button) view.findViewById(R.id.feed_option_btn_edit_caption);
        btnEditMediaCaption.setOnClickListener(this);

        Button btnReportMedia = (Button) view.findViewById(R.id.feed_option_report);
        btnReportMedia.setOnClickListener(this);

        Button btnShareMedia = (Button) view.findViewById(R.id.feed_option_share);
        btnShareMedia.setOnClickListener(this);

        Button btnSaveMedia = (Button) view.findViewById(R.id.feed_option_save);
        btnSaveMedia.setOnClickListener(this);

        final View instagramDividerView       = view.findViewById(R.id.feed_option_instagram_divider);
        final View reportDividerView          = view.findViewById(R.id.feed_option_report_divider);
        final View viewDeleteEditDivider      = view.findViewById(R.id.feed_option_view_delete_edit_divider);

        // Without arguments, every button keeps the visibility and text defined in the layout.
        if (getArguments() != null) {
            Bundle  bundle  = getArguments();
            boolean owner   = bundle.getBoolean(PARAM_OWNER, false);
            // A missing or null type falls back to image. Any other value, such as video, gets the
            // Video labels below.
            String  type    = bundle.getString(PARAM_TYPE, "image");

            // The creator sees delete, edit caption and Instagram along with their dividers, and
            // everyone else sees only report. The two groups are therefore never shown together.
            btnDeletePost.setVisibility(owner ? View.VISIBLE : View.GONE);

            viewDeleteEditDivider.setVisibility(owner ? View.VISIBLE : View.GONE);

            btnEditMediaCaption.setVisibility(owner ? View.VISIBLE : View.GONE);

            btnReportMedia.setVisibility(owner ? View.GONE : View.VISIBLE);
            reportDividerView.setVisibility(owner ? View.GONE : View.VISIBLE);

            instagramDividerView.setVisibility(owner ? View.VISIBLE: View.GONE);
            btnPostToInstagram.setVisibility(owner ? View.VISIBLE: View.GONE);

            btnShareMedia.setText(type.equals("image") ? "Share Photo" : "Share Video");
            btnSaveMedia.setText(type.equals("image") ? "Download Photo" : "Download Video");
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // With no listener set, a tap just closes the dialog. The listener is called before
        // dismiss, so it runs while the fragment is still attached.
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
