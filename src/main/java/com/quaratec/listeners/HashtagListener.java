/*
 * Callback that delivers media ParseObjects found for a hashtag, plus an Exception argument.
 */
package com.quaratec.listeners;

import com.parse.ParseObject;

import java.util.List;

public interface HashtagListener {
    void onHashTagResult(List<ParseObject> media, Exception e);
}
