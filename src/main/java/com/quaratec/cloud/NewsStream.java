/*
 * Builds a news feed of ParseObjects for the current user. The activity feed uses two Activity
 * queries: activity on the user's media, and activity aimed at the user. The forum feed uses one
 * OR query over Response. handleQueries runs the chosen queries in the background and collects
 * their rows. When the last one returns, it appends them to mItems, skipping repeated objectIds
 * within that batch, and reports through Stream.Callback. size() and get() then read mItems.
 */
package com.quaratec.cloud;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * mItems grows across pages. Paging reads its oldest createdAt (or, for the forum, its last
 * element) as the boundary.
 */
public class NewsStream
{
	private static final String TAG = "NewsStream";

	/**
	 * Appended to by handleQueries and emptied only when clearList is true.
	 */
	private List<ParseObject> mItems;

	//=========================================================================
	public NewsStream()
	{
		mItems = new ArrayList<ParseObject>();
	}

	//=========================================================================
	private List<ParseQuery<ParseObject>> getQueries(boolean clearList,
	                                                 int queryRowLimit)
	{
		// Requires a logged-in user. The same user object is used as the pointer value in every
		// condition.
		final ParseUser userForQuery = ParseUser.getCurrentUser();
		ParseQuery<ParseObject> mediaFromUserQuery;
		ParseQuery<ParseObject> activityToMediaQuery;
		ParseQuery<ParseObject> activityToCurrentUserQuery;

		mediaFromUserQuery = ParseQuery.getQuery("Media");
		mediaFromUserQuery.whereEqualTo("fromUser", ParseUser.getCurrentUser());

		activityToMediaQuery = ParseQuery.getQuery("Activity");
		// Leaves out the user's own likes and comments on their own media.
		activityToMediaQuery.whereNotEqualTo("user", userForQuery);
		activityToMediaQuery.whereContainedIn("type", Arrays.asList("like",
		                                                            "comment"));
		activityToMediaQuery.whereMatchesQuery("media", mediaFromUserQuery);
		activityToMediaQuery.include("user");
		activityToMediaQuery.include("media");
		activityToMediaQuery.include("media.fromUser");

		// When not clearing, this takes entries older than the oldest held item. mItems must be
		// non-empty.
		if (!clearList) {
			activityToMediaQuery.whereLessThan("createdAt",
			                                   oldestCreatedAt());
		}
		// The limit applies to each query separately, so one page can bring up to twice
		// queryRowLimit rows before duplicates are removed.
		activityToMediaQuery.setLimit(queryRowLimit);
		activityToMediaQuery.orderByDescending("createdAt");

		// create query for current user
		activityToCurrentUserQuery = ParseQuery.getQuery("Activity");
		activityToCurrentUserQuery.whereEqualTo("person", userForQuery);
		activityToCurrentUserQuery.whereNotEqualTo("user", userForQuery);
		activityToCurrentUserQuery.whereContainedIn("type",
		                                            Arrays.asList("tag",
		                                                          "thumbsup",
		                                                          "mention",
		                                                          "like",
		                                                          "comment",
		                                                          "track",
		                                                          "invite"));
		activityToCurrentUserQuery.include("user");
		activityToCurrentUserQuery.include("user");
		activityToCurrentUserQuery.include("media");
		activityToCurrentUserQuery.include("media.fromUser");
		if (!clearList) {
			activityToCurrentUserQuery
					.whereLessThan("createdAt",
					               oldestCreatedAt());
		}
		activityToCurrentUserQuery.setLimit(queryRowLimit);
		activityToCurrentUserQuery.orderByDescending("createdAt");

		// Results are appended in the order the queries finish, not in this list order. A page is
		// therefore not sorted by date as a whole.
		return Arrays.asList(activityToCurrentUserQuery,
		                     activityToMediaQuery);
	}

	//=========================================================================
	private Date oldestCreatedAt()
	{
		// Scans every item instead of the last one, because the two merged activity queries leave
		// mItems out of date order. For example, items at 10:05, 10:01 and 10:03 give 10:01.
		// Returns null when mItems is empty.
		Date oldest = null;
		for (ParseObject item : mItems) {
			Date created = item.getCreatedAt();
			if (oldest == null || created.before(oldest)) {
				oldest = created;
			}
		}
		return oldest;
	}

	//=========================================================================
	private List<ParseQuery<ParseObject>> getForumQueries(boolean clearList)
	{
		ParseUser userForQuery;
		ParseQuery<ParseObject> newThreadQuery;
		ParseQuery<ParseObject> responseLikesQuery;
		ParseQuery<ParseObject> mentionsQuery;
		List<ParseQuery<ParseObject>> forumQueries;
		ParseQuery<ParseObject> queryForNews;

		userForQuery = ParseUser.getCurrentUser();

		// Build queries to be combined with OR.
		forumQueries = new ArrayList<>();

		// Posts in threads created by the current user
		newThreadQuery = ParseQuery.getQuery("Response");
		newThreadQuery.whereEqualTo("threadCreator", userForQuery);
		newThreadQuery.whereEqualTo("type", "post");
		forumQueries.add(newThreadQuery);

		// Quotes & likes of current user's posts
		responseLikesQuery = ParseQuery.getQuery("Response");
		responseLikesQuery.whereEqualTo("parentResponseCreator", userForQuery);
		forumQueries.add(responseLikesQuery);

		// Mentions
		mentionsQuery = ParseQuery.getQuery("Response");
		// A substring match, so any text containing "@" followed by the username matches,
		// including longer usernames that begin with it.
		mentionsQuery.whereContains("text", "@" + userForQuery.getUsername());
		forumQueries.add(mentionsQuery);

		// Apply queries
		queryForNews = ParseQuery.or(forumQueries);
		// Applied to the OR as a whole, so the user's own responses are left out of all three
		// branches.
		queryForNews.whereNotEqualTo("creator", userForQuery);
		if (!clearList) {
			// Forum paging takes the last item's updatedAt. This relies on the single query's
			// descending order leaving the oldest item last.
			queryForNews.whereLessThan("updatedAt",
			                           mItems.get(mItems.size()
			                                      - 1).getUpdatedAt());
		}
		// No setLimit here, so queryRowLimit is ignored for the forum and the server's default
		// limit applies.
		queryForNews.orderByDescending("updatedAt");
		queryForNews.include("creator");
		queryForNews.include("thread");

		return Arrays.asList(queryForNews);
	}

	//=========================================================================
	public void handleQueries(final Stream.Callback callback,
	                          boolean forum,
	                          boolean clearList,
	                          int queryRowLimit)
	{
		final List<ParseQuery<ParseObject>> queries;
		final List<ParseObject> queryResults;
		final int[] numQueriesCompleted;
		final boolean[] failed;
		final int numQueries;

		// Cleared before the queries are built, so no boundary is read from earlier pages.
		if (clearList)
		{
			mItems.clear();
		}

		if (forum)
		{
			queries = getForumQueries(clearList);
		}
		else
		{
			queries = getQueries(clearList, queryRowLimit);
		}

		numQueries = queries.size();
		// One-element arrays let every anonymous callback update the same counter and failure
		// flag.
		numQueriesCompleted = new int[1];
		failed = new boolean[1];

		queryResults = new ArrayList<ParseObject>();

		numQueriesCompleted[0] = 0;
		for (ParseQuery<ParseObject> query : queries) {
			query.findInBackground(new FindCallback<ParseObject>()
			{
				public void done(List<ParseObject> results,
				                 ParseException e)
				{
					// Counted before the failure check, so later callbacks still advance the count
					// after a failure.
					numQueriesCompleted[0]++;
					if (failed[0])
					{
						return;
					}
					// Null results count as a failure. Its exception, which may be null, is passed
					// on along with the number of rows gathered so far.
					if (results == null)
					{
						failed[0] = true;
						callback.done(queryResults.size(), 0, e);
					}
					else if (numQueriesCompleted[0] == numQueries)
					{
						// Reached by whichever query finishes last, and that query's e is not
						// checked. Duplicates are checked only within this batch, not against
						// items already held. For example, 20 and 20 rows sharing 5 ids add 35
						// items but report 40.
						queryResults.addAll(results);

						// add without adding activity-to-activity duplicates:
						List<String> idsAdded = new ArrayList<String>();
						for (ParseObject resultObj : queryResults) {
							if (!idsAdded.contains(resultObj
							                       .getObjectId())) {
								mItems.add(resultObj);
								idsAdded.add(resultObj.getObjectId());
							}
						}
						callback.done(queryResults.size(), 0, null);
					}
					else if (e != null)
					{
						// A query other than the last failed. Once the flag is set, every later
						// callback returns early.
						failed[0] = true;
						callback.done(queryResults.size(), 0, e);
					}
					else
					{
						// Holds the rows until the last query arrives, and nothing is added to
						// mItems yet.
						queryResults.addAll(results);
					}
				}
			});
		}
	}

	//=========================================================================
	public int size()
	{
		// Counts merged items across all pages loaded since the last clear.
		return mItems.size();
	}

	//=========================================================================
	public ParseObject get(int i)
	{
		return mItems.get(i);
	}
}
