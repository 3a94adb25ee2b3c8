/*
 * Bundles the outcome of one Facebook user-info request: the SocialUserInfo next to the raw
 * JSONObject and the GraphResponse. Each of the three can be replaced through its setter after
 * construction.
 */
package com.quaratec.events;

import com.quaratec.objects.SocialUserInfo;
import com.facebook.GraphResponse;

import org.json.JSONObject;

/**
 * Posted to the event bus after an effort to retrieve Facebook user info is made, either success or failure
 */
public class FacebookUserInfoEvent {

    // Constants
    public static final boolean DEBUG_CLASS = false;
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = FacebookUserInfoEvent.class.getSimpleName();

    // Members
    private SocialUserInfo mSocialUserInfo;
    private JSONObject mJsonObject;
    private GraphResponse mResponse;

    // Constructors
    public FacebookUserInfoEvent(SocialUserInfo socialUserInfo, JSONObject jsonObject, GraphResponse response) {
        mSocialUserInfo = socialUserInfo;
        mJsonObject = jsonObject;
        // The constructor stores each argument unchecked, so any of the three can be null.
        mResponse = response;
    }

    // Getters/Setters
    public SocialUserInfo getSocialUserInfo() { return mSocialUserInfo; }

    public void setSocialUserInfo(SocialUserInfo socialUserInfo) { mSocialUserInfo = socialUserInfo; }

    public JSONObject getJsonObject() { return mJsonObject; }

    public void setJsonObject(JSONObject jsonObject) { mJsonObject = jsonObject; }

    public GraphResponse getResponse() { return mResponse; }

    public void setResponse(GraphResponse response) { mResponse = response; }

}
