/*
 * Builds and starts Intents for two destinations: the forgot-credentials screen, through
 * ForgotCredentialsActivity.getCallingIntent, and HomeMainActivity. Each method does nothing when
 * context is null. The one-argument navigateToHome passes clearStack as false, so the existing
 * back stack is kept.
 */
package com.quaratec.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quaratec.activities.ForgotCredentialsActivity;
import com.quaratec.activities.HomeMainActivity;

// Provide a mechanism that allows different fragments/activities to perform navigations without
// getting bogged down in the details each time.
public class Navigator {

    // Forgot Password page
    public void navigateToForgotPassword(final Context context) {
        if (context != null) {
            Intent navigateToForgotPasswordIntent = ForgotCredentialsActivity.getCallingIntent(context);
            context.startActivity(navigateToForgotPasswordIntent);
        }
    }

    // Home page
    public void navigateToHome(final Context context) { navigateToHome(context, false); }
    public void navigateToHome(final Context context, final boolean clearStack) {
        if (context != null) {
            Intent navigateToHomeIntent = new Intent(context, HomeMainActivity.class);
            if (clearStack) {
                // CLEAR_TASK only takes effect together with NEW_TASK, so the pair makes home the
                // root of a fresh task and discards every screen behind it.
                navigateToHomeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(navigateToHomeIntent);
            // Finishing after startActivity closes the calling screen; the cast means clearStack
            // true needs an Activity context, or it throws ClassCastException.
            if (clearStack) {
                ((Activity)context).finish();
            }
        }
    }
}
