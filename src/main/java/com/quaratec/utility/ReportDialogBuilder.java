/*
 * Shows a dialog for reporting a Parse object and sends the chosen reason to the cloud. A caller
 * creates the builder with an activity and the object, chains the optional setters, then calls
 * startReportOptionDialog. Clicking a reason radio button stores its type code and enables OK. OK
 * first runs the dialog callback. Then, unless custom reporting is on, it either sends through
 * CloudManager.invokeReport at once or shows an Undo snackbar whose dismissal sends it.
 * mCurrentReportType and mUndoReport are shared between these listeners, and the same finished
 * callback is handed to invokeReport on either path.
 */
package com.quaratec.utility;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.parse.FunctionCallback;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;

public class ReportDialogBuilder {
    public static final String CLASS_NAME = ReportDialogBuilder.class.getSimpleName();
    public static final boolean DEBUG_THIS = false;
    public static final boolean DEBUG_METHOD_CALLS = false || DEBUG_THIS;

    /**
     * Marks that no reason has been picked yet; it is the starting type, and the undo snackbar
     * refuses to send while the type still equals it. Picked types are 0 uninterested, 1 spam and
     * 2 graphic or vulgar.
     */
    public final int NO_REPORT_TYPE = -1;

    private String mLabelString;
    private String mScreen;

    /**
     * Set true by the snackbar's Undo action and reset on each showing; read when the snackbar is
     * dismissed to decide whether to send.
     */
    private boolean mUndoReport;
    private FunctionCallback<Object> mReportDialogCallback;
    private FunctionCallback<Object> mReportFinishedCallback;
    private boolean mUseCustomReport;
    private boolean mUseUndoSnackbar;
    private int mCurrentReportType;
    private ParseObject mReportObject;
    /**
     * Activity and View are held weakly so a pending dialog or snackbar does not keep them alive;
     * each use reads get() at that moment.
     */
    private WeakReference<Activity> mActivity;
    private WeakReference<View> mView;

    public ReportDialogBuilder(Activity activity, ParseObject reportObject) {
        super();
        mCurrentReportType = NO_REPORT_TYPE;
        mUseUndoSnackbar = false;
        mUseCustomReport = false;
        mActivity = new WeakReference<>(activity);
        mReportObject = reportObject;
    }

    /**
     * Optional for tracking from the dialog builder of the report confirmation
     * dialog.
     *
     * @param fragmentName Fragment
     * @param labelString  What to track: comment, photo, etc...
     * @return The ReportDialogBuilder object to keep chaining.
     */
    public ReportDialogBuilder setGoogleAnalytics(String fragmentName, String labelString) {
        // Both values must be set for the Report analytics event to fire after a report is sent,
        // on either sending path.
        mScreen = fragmentName;
        mLabelString = labelString;
        return this;
    }

    /**
     * @return The Activity for when you want to check info when callbacks
     * trigger.
     */
    public Activity getReportActivity() {
        if (mActivity != null && mActivity.get() != null)
            return mActivity.get();
        else
            return null;
    }

    /**
     * @return The View for when you want to check info when callbacks trigger.
     */
    public View getReportView() {
        if (mView != null && mView.get() != null)
            return mView.get();
        else
            return null;
    }

    /**
     * @return The ParseObject for when you want to check info when callbacks
     * trigger.
     */
    public ParseObject getReportObject() {
        if (mReportObject != null)
            return mReportObject;
        else
            return null;
    }

    /**
     * @return The report type for when you want to check info when callbacks
     * trigger.
     */
    public int getReportType() {
        return mCurrentReportType;
    }

    /**
     * Add on a call back when the user clicks Okay on the report dialog
     * builder.
     *
     * @param reportDialogCallback Callback to call.
     * @return The ReportDialogBuilder object to keep chaining.
     */
    public ReportDialogBuilder setReportDialogCallback(FunctionCallback<Object> reportDialogCallback) {
        mReportDialogCallback = reportDialogCallback;
        return this;
    }

    /**
     * Add on an additional call back when the report network call is
     * completed.
     *
     * @param reportFinishedCallback Callback to call.
     * @return The ReportDialogBuilder object to keep chaining.
     */
    public ReportDialogBuilder setReportFinishedCallback(FunctionCallback<Object> reportFinishedCallback) {
        mReportFinishedCallback = reportFinishedCallback;
        return this;
    }

    /**
     * Use the Undo functionality for the Snackbar.
     * {@link Snackbar}
     *
     * @param can_view_near View the Snackbar is shown on.
     * @return The ReportDialogBuilder object to keep chaining.
     */
    public ReportDialogBuilder useUndoSnackbar(View can_view_near) {
        // Without this view, reports go out as soon as OK is pressed; with it, sending waits until
        // the snackbar closes.
        mView = new WeakReference<>(can_view_near);
        mUseUndoSnackbar = true;
        return this;
    }

    /**
     * Stops the dialog report from immediately sending to the server(for
     * post-processing before sending).
     *
     * @param enable enable or disable custom handling
     * @return The ReportDialogBuilder object to keep chaining.
     */
    public ReportDialogBuilder useCustomReport(Boolean enable) {
        // When enabled, pressing OK only runs the dialog callback and this class sends no report,
        // leaving that to the caller.
        mUseCustomReport = enable;
        return this;
    }

    public void startReportOptionDialog() {
        Dlog.d(CLASS_NAME + ".startReportOptionDialog()", "startReportOptionDialog", DEBUG_METHOD_CALLS);
        // If the activity has been collected, no dialog is shown and only a debug line is logged.
        if (mActivity.get() != null) {
            MaterialDialog.Builder reportOptionsDialogBuilder = new MaterialDialog.Builder(mActivity.get()).title(R.string.report_options_dialog_header).positiveText(R.string.ok)
                    .negativeText(R.string.cancel).customView(R.layout.report_options_dialog, false).onPositive(new MaterialDialog.SingleButtonCallback() {

                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            View view = dialog.getCustomView();

                            // Nothing at all happens on OK if the dialog has no custom view.
                            if (view != null) {
                                if (mReportDialogCallback != null) {
                                    // The builder itself is passed as the result, so the callback
                                    // can read getReportType, getReportObject and the weak
                                    // activity or view.
                                    mReportDialogCallback.done(ReportDialogBuilder.this, null);
                                }
                                if (!mUseCustomReport) {
                                    if (mUseUndoSnackbar) {
                                        reportUndoSnackbar();
                                    } else {
                                        Dlog.d(CLASS_NAME + ".startReportOptionDialog()", "ReportDialogBuilder sent", DEBUG_METHOD_CALLS);
                                        // Example: with spam chosen (type 1) and no snackbar,
                                        // invokeReport receives the object, 1 and the finished
                                        // callback right away.
                                        CloudManager.invokeReport(mReportObject, mCurrentReportType, mReportFinishedCallback);
                                        if (mScreen != null && mLabelString != null)
                                            GoogleAnalyticsUtils.trackThisEvent(mScreen, "Report", mLabelString);
                                    }
                                }
                            }
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {

                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Tapping Cancel and dismissing the dialog in other ways, handled in
                            // onCancel below, both log the same canceled event.
                            Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getClass().getName(), mActivity.get().getString(R.string.ga_action_report),
                                    mActivity.get().getString(R.string.ga_label_report_canceled));
                        }
                    });
            final MaterialDialog reportOptionsDialog = reportOptionsDialogBuilder.build();
            reportOptionsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getClass().getName(), mActivity.get().getString(R.string.ga_action_report),
                            mActivity.get().getString(R.string.ga_label_report_canceled));
                }
            });
            reportOptionsDialog.show();
            final MDButton positiveActionButton = reportOptionsDialog.getActionButton(DialogAction.POSITIVE);
            // OK is disabled right after showing and re-enabled only by a reason click, so a
            // confirmed report always carries a type other than NO_REPORT_TYPE.
            positiveActionButton.setEnabled(false);

            if (reportOptionsDialog.getCustomView() != null) {
                View customView = reportOptionsDialog.getCustomView();

                RadioButton rbGraphicContent = (RadioButton) customView.findViewById(R.id.report_options_dialog_rb_option_graphic_or_vulgar);
                RadioButton rbSpam = (RadioButton) customView.findViewById(R.id.report_options_dialog_rb_option_spam);
                RadioButton rbUninterested = (RadioButton) customView.findViewById(R.id.report_options_dialog_rb_option_non_interesting);

                // Reporting a user shows a warning and swaps in user-specific wording for the
                // three reasons; their type codes stay the same.
                if (mReportObject instanceof ParseUser) {
                    Dlog.d(CLASS_NAME + ".startReportOptionDialog()", "reporting user", DEBUG_METHOD_CALLS);
                    customView.findViewById(R.id.report_options_dialog_tv_report_user_warning).setVisibility(View.VISIBLE);
                    rbGraphicContent.setText(R.string.report_user_reason_graphic_or_vulgar);
                    rbSpam.setText(R.string.report_user_reason_spam);
                    rbUninterested.setText(R.string.report_user_reason_non_interesting);
                }
                // The listeners react to clicks rather than check changes; each one logs
                // analytics, stores its code and enables OK, and a later click overwrites the
                // earlier code.
                rbGraphicContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dlog.d(CLASS_NAME + ".startReportOptionDialog()", "report Type set vulgar/inappropriate", DEBUG_METHOD_CALLS);
                        Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getClass().getName(), mActivity.get().getString(R.string.ga_action_report_option_selected),
                                mActivity.get().getString(R.string.ga_label_report_type_vulgar_inappropriate));
                        mCurrentReportType = 2;
                        positiveActionButton.setEnabled(true);
                    }
                });

                rbSpam.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dlog.d(CLASS_NAME + ".startReportOptionDialog()", "report Type set spam", DEBUG_METHOD_CALLS);
                        Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getClass().getName(), mActivity.get().getString(R.string.ga_action_report_option_selected),
                                mActivity.get().getString(R.string.ga_label_report_type_spam));
                        mCurrentReportType = 1;
                        positiveActionButton.setEnabled(true);
                    }
                });

                rbUninterested.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dlog.d(CLASS_NAME + ".startReportOptionDialog()", "report Type set uninterested", DEBUG_METHOD_CALLS);
                        Utils.trackThisEventWithGA(mActivity.get(), mActivity.get().getClass().getName(), mActivity.get().getString(R.string.ga_action_report_option_selected),
                                mActivity.get().getString(R.string.ga_label_report_type_uninterested));
                        mCurrentReportType = 0;
                        positiveActionButton.setEnabled(true);
                    }
                });
            }
        } else {
            Dlog.d(CLASS_NAME + " .startReportOptionDialog()", "Missing Activity", DEBUG_THIS);
        }
    }

    private void reportUndoSnackbar() {
        Dlog.d(CLASS_NAME + ".reportUndoSnackbar()", "reportUndoSnackbar", DEBUG_METHOD_CALLS);
        // If the view is gone, the report is dropped: only a debug line is logged and nothing is
        // sent.
        if (mView != null && mView.get() != null) {
            // Sending happens in onDismissed, so the report goes out when the snackbar times out
            // or is otherwise dismissed, unless Undo was tapped first.
            Snackbar.make(mView.get(), R.string.report_confirmed_text, Snackbar.LENGTH_LONG).setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);
                    // Example: spam is picked (1) and the snackbar is shown, so mUndoReport is
                    // false; tapping Undo makes it true and dismissal sends nothing, otherwise
                    // invokeReport receives type 1.
                    if (!mUndoReport && mCurrentReportType != NO_REPORT_TYPE) {
                        Dlog.d(CLASS_NAME + ".reportUndoSnackbar()", "ReportDialogBuilder sent", DEBUG_METHOD_CALLS);
                        CloudManager.invokeReport(mReportObject, mCurrentReportType, mReportFinishedCallback);
                        if (mScreen != null && mLabelString != null)
                            GoogleAnalyticsUtils.trackThisEvent(mScreen, "Report", mLabelString);
                    }
                }

                @Override
                public void onShown(Snackbar snackbar) {
                    super.onShown(snackbar);
                    // Reset on each showing so that an undo from an earlier snackbar of this
                    // builder does not cancel this report.
                    mUndoReport = false;
                }
            }).setAction(R.string.undo_action, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Dlog.d(CLASS_NAME + ".reportUndoSnackbar()", "ReportDialogBuilder undone", DEBUG_METHOD_CALLS);
                    // The snackbar closes after its action is clicked, and the onDismissed call
                    // that follows sees this flag.
                    mUndoReport = true;
                }
            }).show();
        } else {
            Dlog.d(CLASS_NAME + ".reportUndoSnackbar()", "Missing View", DEBUG_THIS);
        }
    }

}
