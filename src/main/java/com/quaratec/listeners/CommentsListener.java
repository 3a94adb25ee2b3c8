/*
 * Callback that delivers loaded comment ParseObjects together with an Exception argument for
 * failures.
 */
package com.quaratec.listeners;

import com.parse.ParseObject;

import java.util.List;

public interface CommentsListener {
    void onCommentsLoaded(List<ParseObject> comments, Exception e);
}
