/*
 * Limits account creation to two per calendar day, using two date slots kept in a private
 * SharedPreferences file. canCreateAnotherAccount fills a free slot with today's date and returns
 * true. When both slots already hold today, it logs an analytics event, shows a dialog offering to
 * contact support, and returns false. userCreationCancled frees the slot just filled, but only if
 * the last check on this same instance filled one, so it must follow that check.
 */
package com.quaratec.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quaratec.R;
import com.quaratec.utility.Utils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserCreationManager {

    private final WeakReference<Activity> mActivity;
    private final SharedPreferences mSharedPreferences;
    /**
     * True only after canCreateAnotherAccount wrote a slot, and cleared again by a cancel, so
     * repeated cancels free at most one slot.
     */
    private boolean mIsUserRecentlyCreated = false;

    /**
     * Also used as the name of the preferences file.
     */
    final String ARRAY_OF_SIGN_UP_DATES = "ArrayOfSignUpDates";
    final String DATE_ONE = "dateOne";
    final String DATE_TWO = "dateTwo";

    public UserCreationManager(final Activity activity) {
        mActivity = new WeakReference<>(activity);
        mSharedPreferences = activity.getSharedPreferences(ARRAY_OF_SIGN_UP_DATES, Context.MODE_PRIVATE);
    }

    public void userCreationCancled() {
        if ( mIsUserRecentlyCreated ) {
            // DATE_TWO is only written while DATE_ONE already holds today, so when both hold today
            // it is the later one and is cleared first.
            if ( isDateTwoSetToday() ) {
                // A cleared slot no longer matches today's date, so the next check can claim it
                // again.
                mSharedPreferences.edit().putString(DATE_TWO, "").apply();
            } else if ( isDateOneSetToday() ) {
                mSharedPreferences.edit().putString(DATE_ONE, "").apply();
            }
            mIsUserRecentlyCreated = false;
        }
    }

    private String getCurrentDateAsString() {
        // Year, month and day with no time, in the default time zone, so two strings match exactly
        // when they fall on the same local calendar day.
        final SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        return fmt.format(new Date());
    }

    private boolean isDateOneSetToday() {
        return getCurrentDateAsString().equals(mSharedPreferences.getString(DATE_ONE, ""));
    }

    private boolean isDateTwoSetToday() {
        return getCurrentDateAsString().equals(mSharedPreferences.getString(DATE_TWO, ""));
    }

    public boolean canCreateAnotherAccount() {
        boolean result = true;

        final String date = getCurrentDateAsString();

        // Example: slot one holds an earlier day, so it is overwritten and the call returns true.
        // A second call that day fills slot two, and a third finds both slots set to today and
        // refuses.
        if (!isDateOneSetToday()) {
            mIsUserRecentlyCreated = true;
            mSharedPreferences.edit().putString(DATE_ONE, date).apply();
        } else if (!isDateTwoSetToday()) {
            mIsUserRecentlyCreated = true;
            mSharedPreferences.edit().putString(DATE_TWO, date).apply();
        } else {
            mIsUserRecentlyCreated = false;
            // Records the refusal with the calling activity's class name before the dialog is
            // shown.
            Utils.trackThisEventWithGA(
                    mActivity.get(),
                    mActivity.get().getClass().getName(),
                    mActivity.get().getString(R.string.ga_action_report),
                    mActivity.get().getString(R.string.ga_label_report_stop_user_creation)
            );
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(mActivity.get())
                    .content(R.string.prevent_user_creation_dialog)
                    .positiveText(R.string.contact_us)
                    .negativeText(R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            mActivity.get().startActivity(Utils.getContactSupportIntent(mActivity.get()));
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    });

            final MaterialDialog dialog = builder.build();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });

            dialog.show();

            // No slot was written, so a following cancel changes nothing.
            result = false;
        }

        return result;
    }
}
