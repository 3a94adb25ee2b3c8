/*
 * Callbacks for search results, either matching ParseUsers or tag results as strings, each paired
 * with an Exception.
 */
package com.quaratec.listeners;

import com.parse.ParseUser;

import java.util.List;

public interface SearchListener {
    void onSearchUserResult(List<ParseUser> users, Exception e);
    void onSearchTagResult(List<String> sources, Exception e);
}
