/*
 * Shows the app-sharing step with Facebook and Twitter buttons, hands each click to a
 * SocialMediaUtils helper, and reacts to the outcomes that arrive as Otto events on the
 * application's social media bus. Login events lead back into another share attempt. Share
 * successes bump the host activity's counter, save a referral, record the share and move to the
 * counter screen, naming the network that is still unshared. The host must be a ShareAppActivity,
 * because the handlers cast getActivity() to it. onActivityResult forwards results to Parse and
 * the Facebook callback manager, and turns a successful tweet composer result into a
 * TwitterPostCompleteEvent on the same bus.
 */
package com.quaratec.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.events.FacebookPublishActionsEvent;
import com.quaratec.events.FacebookShareEvent;
import com.quaratec.events.ParseFacebookLoginEvent;
import com.quaratec.events.ParseTwitterLoginEvent;
import com.quaratec.events.TwitterLoginEvent;
import com.quaratec.events.TwitterPostCompleteEvent;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.SocialMediaUtils;
import com.quaratec.utility.Utils;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class SocialShareFragment extends Fragment {
    public static final boolean DEBUG_METHOD_CALLS = true;
    public static final boolean DEBUG_CLASS = true;
    public static final String TAG = "SocialShareFragment";
    public static final String CLASS_NAME = SocialShareFragment.class.getSimpleName();
    private Bus mSocialMediaBus;
    private boolean mSocialMediaBusRegistered = false;
    private SocialMediaUtils mSocialMediaUtils;

    /**
     * Stores whatToggle under the "toggle" key; when it is null no arguments bundle is attached at
     * all, so getArguments() on the new fragment returns null rather than an empty bundle.
     */
    public static SocialShareFragment getInstance(String whatToggle) {
        SocialShareFragment socialShareFragment = new SocialShareFragment();
        Bundle extras = new Bundle();
        if (whatToggle != null) {
            extras.putString("toggle", whatToggle);
            socialShareFragment.setArguments(extras);
        }
        return socialShareFragment;
    }

    /*****
     * LIFECYCLE
     *****/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.trackThisFragmentWithGA(getActivity(), this);

        // The helper gets this fragment as well as the activity. It is created here and released
        // in onDestroy, so it outlives the view; the click handlers and event handlers null-check
        // it because onDestroy clears it.
        mSocialMediaUtils = SocialMediaUtils.getInstance(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_social_share, container, false);

        // The bus is registered while the step is on screen, also while it is paused for the
        // share, and unregistered in onDestroyView, so a step left on the back stack no longer
        // counts the later steps' shares. The flag guards against registering twice.
        mSocialMediaBus = CoPhotoApplication.getSocialMediaBus();
        if (mSocialMediaBus != null && !mSocialMediaBusRegistered) {
            mSocialMediaBusRegistered = true;
            mSocialMediaBus.register(this);
        }

        // Facebook share click listener
        View facebookShare = v.findViewById(R.id.ivFacebookShare);
        facebookShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The analytics event is sent before the share is attempted, so a click is counted
                // even when the helper is already gone.
                Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_social_share),
                        getString(R.string.ga_action_click),
                        getString(R.string.ga_label_facebook_share));

                if (mSocialMediaUtils != null) {
                    mSocialMediaUtils.shareAppOnFacebook();
                }
            }
        });

        // Twitter share click listener
        View twitterShare = v.findViewById(R.id.ivTwitterShare);
        twitterShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.trackThisEventWithGA(getActivity(), getString(R.string.ga_category_social_share),
                        getString(R.string.ga_action_click),
                        getString(R.string.ga_label_twitter_share));

                if (mSocialMediaUtils != null) {
                    mSocialMediaUtils.shareAppOnTwitter();
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * whatNext is the network still left to share on, "facebook" or "twitter", or null when both
     * are done, as chosen by the two success handlers below.
     */
    private void navigateToCounterScreen(String whatNext) {

        ((ShareAppActivity) getActivity()).navigateToCounterScreenFromSocialShare(whatNext);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The flag makes unregister run only after a matching register; when the bus was null in
        // onCreateView nothing was registered, and Otto rejects unregistering an object it does
        // not hold.
        if (mSocialMediaBusRegistered) {
            mSocialMediaBusRegistered = false;
            mSocialMediaBus.unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is released once; setting it to null makes any later click or event skip the
        // share calls.
        if (mSocialMediaUtils != null) {
            mSocialMediaUtils.destroy();
            mSocialMediaUtils = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Dlog.d(CLASS_NAME + ".onActivityResult()", "CALLED", DEBUG_METHOD_CALLS);

        // Pass the result on to the Facebook login flows
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);

        // The same result is offered to both the Parse login flow and the plain Facebook SDK
        // callback manager, which exists only once the helper has created it.
        if (mSocialMediaUtils != null && mSocialMediaUtils.getFacebookCallbackManager() != null) {
            mSocialMediaUtils.getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
        // The tweet composer answers here; RESULT_OK means the tweet was sent.
        if (requestCode == SocialMediaUtils.REQUEST_TWEET && resultCode == Activity.RESULT_OK) {
            // Posting the event on the bus, rather than calling the handler directly, sends it
            // through onTwitterPostComplete like any other tweet outcome, with a null exception
            // marking success.
            mSocialMediaBus.post(new TwitterPostCompleteEvent(true, null));
        }
    }

    /*****
     * EVENT LISTENERS
     *****/

    @Subscribe
    public void onTwitterPostComplete(TwitterPostCompleteEvent event) {

        // A null exception is the only success signal; the boolean passed when the event is built
        // is not checked here.
        Exception e = event.getException();
        if (e == null) {
            Toast.makeText(getActivity(), "Posted", Toast.LENGTH_SHORT).show();

            ((ShareAppActivity) getActivity()).updateCounter(1);
            ((ShareAppActivity) getActivity()).saveReferral(ShareAppActivity.Method.SOCIAL, "twitter");
            // Records the tweet through SocialMediaUtils so that the Facebook success handler's
            // hasSharedAppOnFacebook-style check for Twitter sees it later.
            SocialMediaUtils.putTwitterPosted(getActivity(), true);
            Utils.showMsgDialog(getActivity(), "Thanks!", "Your tweet was successfully tweeted.");

            // Picks the next step. Example: tweeting first, hasSharedAppOnFacebook() is false, so
            // the counter screen gets "facebook"; tweeting after a Facebook share passes null.
            if (!SocialMediaUtils.hasSharedAppOnFacebook()) {
                navigateToCounterScreen("facebook");
            }
            else {
                navigateToCounterScreen(null);
            }
        }
        else {
            Utils.showErrorMsgDialog(getActivity(), "Sorry, something went wrong! Your tweet was not posted.");
        }
    }

    /**
     * Called when logging in to Parse with Twitter has finished. On success the app is
     * shared on Twitter, otherwise the user is told what went wrong.
     */
    @Subscribe
    public void Login(ParseTwitterLoginEvent event) {
        // Shares only when there is no exception, a user came back and the helper is still alive.
        // An exception shows its message; every other case, such as a null user, shows the
        // account-creation message.
        if (event.getException() == null && event.getParseUser() != null && mSocialMediaUtils != null) {
            mSocialMediaUtils.shareAppOnTwitter();
        }
        else if (event.getException() != null) {
            Toast.makeText(getActivity(), event.getException().getMessage(), Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(getActivity(),
                    "Sorry, there was a problem creating an account for you.\n\nPlease try again later.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe
    public void twitterLoginEvent(TwitterLoginEvent event) {
        // Only failures are acted on; a login event without an exception is ignored here.
        if (event.getException() != null) {
            Toast.makeText(getActivity(), event.getException().getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe
    public void onFacebookShareCallback(FacebookShareEvent event) {

        // Three outcomes are handled in order: success, then cancel, then anything else as an
        // error, where an exception is only logged if present and the error dialog is shown either
        // way.
        if (event.isSuccessful()) {
            ((ShareAppActivity) getActivity()).updateCounter(1);
            ((ShareAppActivity) getActivity()).saveReferral(ShareAppActivity.Method.SOCIAL, "facebook");
            SocialMediaUtils.setSharedAppOnFacebook(getActivity(), true);
            Utils.showMsgDialog(getActivity(), "Thanks!", "Your post was successfully shared on Facebook.");
            // Mirrors the Twitter handler. Example: sharing on Facebook before tweeting sends
            // "twitter" to the counter screen; after a tweet it sends null.
            if (!SocialMediaUtils.hasSharedAppOnTwitter()) {
                navigateToCounterScreen("twitter");
            }
            else {
                navigateToCounterScreen(null);
            }
        }
        else if (event.isCancelled()) {
            Dlog.d(CLASS_NAME + ".onFacebookShareCancel()", "CANCELED", DEBUG_CLASS);
            Utils.showMsgDialog(getActivity(), "Canceled", "Changed your mind? That's alright.");
        }
        else {
            if (event.getException() != null) {
                Dlog.d(CLASS_NAME + ".onFacebookShareError()",
                        "ERROR: " + event.getException().getLocalizedMessage(),
                        DEBUG_CLASS);
            }
            Utils.showErrorMsgDialog(getActivity(), "Sorry, something went wrong! Your post was not shared.");
        }

    }

    @Subscribe
    public void onGetFacebookPublishActionsResult(FacebookPublishActionsEvent event) {

        LoginResult loginResult = event.getLoginResult();
        SocialMediaUtils.FacebookStatus status = event.getStatus();
        FacebookException e = event.getException();

        // Any non-null login result triggers a new share attempt; the status is read only when
        // there is no login result.
        if (loginResult != null) {
            if (mSocialMediaUtils != null) {
                mSocialMediaUtils.shareAppOnFacebook();
            }
        }
        else {

            // ERROR only logs, and only in debug builds, so the user sees no dialog for it; a
            // status other than these three does nothing.
            switch (status) {
                case ERROR: {
                    if (e != null && BuildConfig.DEBUG_MODE) {
                        Dlog.d(CLASS_NAME + ".onFacebookLogin()", "EXCEPTION: " + e.getMessage(), DEBUG_CLASS);
                    }
                    break;
                }
                case CANCEL: {
                    Utils.showMsgDialog(getActivity(), "Canceled", "You canceled the login to Facebook. Facebook has not been linked with your account.");
                    break;
                }
                case NO_CALL_MADE: {
                    Utils.showMsgDialog(getActivity(), "Oh My Goodness!", "Looks like something went wrong when we tried talking to Facebook. Please try again later.");
                    break;
                }
            }
        }
    }

    @Subscribe
    public void onParseFacebookLoginDone(ParseFacebookLoginEvent event) {

        ParseUser user = event.getParseUser();
        // A finished Parse login with a user leads straight into a Facebook share; a null user is
        // dropped without any message.
        if (mSocialMediaUtils != null && user != null) {
            mSocialMediaUtils.shareAppOnFacebook();
        }
    }
}
