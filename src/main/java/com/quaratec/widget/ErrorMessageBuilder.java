/*
 * Turns an exception into a localized message and shows it over an activity, either as a long
 * toast or as a dialog with an OK button. The activity is held weakly, so each display method
 * first checks that it is still reachable and does nothing otherwise. The message is then looked
 * up in that same activity's string resources. Parse errors are grouped by code into connection,
 * server, email and username messages, and any other code or exception type gets the general
 * message.
 */
package com.quaratec.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quaratec.R;
import com.parse.ParseException;

import java.lang.ref.WeakReference;

public class ErrorMessageBuilder {
    /**
     * Held weakly, so this builder does not keep the activity from being garbage collected.
     */
    private final WeakReference<Activity> mActivity;
    private final Exception mException;

    public ErrorMessageBuilder(Activity activity, Exception e) {
        mActivity = new WeakReference<>(activity);
        mException = e;
    }

    public void startErrorToast() {
        Activity activity = mActivity.get();
        if(activity == null) {
            return;
        }
        Toast.makeText(activity, selectErrorMessage(), Toast.LENGTH_LONG).show();
    }

    public void startErrorDialog() {
        if(mActivity.get() != null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(mActivity.get())
                    .positiveText(R.string.ok)
                    .content(selectErrorMessage());

            final MaterialDialog dialog = builder.build();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });

            dialog.show();
        }
    }

    /**
     * Callers must have confirmed that the activity is still reachable, since every branch reads a
     * string through it. For example, a ParseException with code TIMEOUT gets the same connection
     * message as CONNECTION_FAILED, and a plain IOException gets the general message.
     */
    private String selectErrorMessage(){
        if(mException instanceof ParseException){
            switch(((ParseException)mException).getCode()){
                case ParseException.CONNECTION_FAILED:
                case ParseException.TIMEOUT:
                    return mActivity.get().getString(R.string.error_connection);
                case ParseException.INTERNAL_SERVER_ERROR:
                case ParseException.SCRIPT_ERROR:
                    return mActivity.get().getString(R.string.error_server_problem);
                case ParseException.INVALID_EMAIL_ADDRESS:
                    return mActivity.get().getString(R.string.error_invalid_email);
                case ParseException.VALIDATION_ERROR:
                    return mActivity.get().getString(R.string.error_username_reserved);
                default:
                    return mActivity.get().getString(R.string.error_general_message);
            }
        }else{
            return mActivity.get().getString(R.string.error_general_message);
        }
    }
}
