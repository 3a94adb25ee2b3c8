/*
 * Lays out a forum thread as a list. Row 0 is the header and row 1 is the thread's own message.
 * Row 2 is the approved top response when there is one, followed by the approved responses in
 * creation order. The constructor starts a background Parse query, and its callback replaces the
 * response list, notifies the insertion and asks the activity to scroll. checkTopResponse runs
 * whenever row 2 is bound and sets mHasTopResponse, which fixes the offset between adapter rows
 * and list indexes: 3 with a top response, 2 without. getItemCount, binding, removal and update
 * all depend on that offset. The activity, thread and listener are held through weak references,
 * so the adapter does not keep them alive.
 */
package com.quaratec.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaratec.BuildConfig;
import com.quaratec.R;
import com.quaratec.activities.ForumThreadActivity;
import com.quaratec.cloud.ForumResponse;
import com.quaratec.cloud.ForumThread;
import com.quaratec.utility.FontUtil;
import com.quaratec.widget.ForumThreadHeaderViewHolder;
import com.quaratec.widget.ForumThreadViewHolder;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ForumThreadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Only row 0 uses the header type; every other row uses the response layout.
	 */
	private final int FORUM_THREAD_HEADER_VIEW_HOLDER = 0;
	private final int FORUM_THREAD_VIEW_HOLDER = 1;

	private final int FORUM_THREAD_MESSAGE_POSITION = 1;

	/**
	 * Row 2 holds the top response when one exists, otherwise the first ordinary response. Row 3
	 * is the first ordinary response only when a top response exists.
	 */
	private final int FORUM_THREAD_RESPONSE_HEADER_POSITION = 2;
	private final int FORUM_THREAD_ADDITIONAL_RESPONSE_HEADER_POSITION = 3;

	/**
	 * Starts empty, so counts and binding work before the query returns; the query's result list
	 * then replaces it.
	 */
	private List<ForumResponse> mForumResponses = new ArrayList<>();

	/**
	 * Remembered during binding, so adding or removing a response can rewrite the count text
	 * without rebinding that row.
	 */
	private TextView mTvForumResponsesCountHeader;

	private WeakReference<ForumThreadActivity> mActivity;
	private WeakReference<ForumThreadAdapterListener> mListener;
	private WeakReference<ForumThread> mForumThread;

	/**
	 * Both are written only by checkTopResponse.
	 */
	private String mTopResponseObjectId;
	private boolean mHasTopResponse = false;

	public ForumThreadAdapter(ForumThreadActivity activity, ForumThread forumThread) {
		mActivity = new WeakReference<>(activity);
		mForumThread = new WeakReference<>(forumThread);

		// Until the query returns, the list shows just the header and message rows, plus the top
		// response row if already flagged.
		loadForumPostList();
	}

	@Override
	public int getItemViewType(int position) {
		switch (position) {
			case 0:
				return FORUM_THREAD_HEADER_VIEW_HOLDER;
			default:
				return FORUM_THREAD_VIEW_HOLDER;
		}
	}

	@Override
	public int getItemCount() {
		// Header and thread message, plus the top response when there is one
		if (mForumResponses != null) {
			// The top response row is an extra row. That response also stays in mForumResponses at
			// its own index, so it is shown again in the list. Example: 5 responses with a top
			// response gives 8 rows.
			return mHasTopResponse ? mForumResponses.size() + 3 : mForumResponses.size() + 2;
		} else {
			return mHasTopResponse ? 3 : 2;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder;
		switch (viewType) {
			case FORUM_THREAD_HEADER_VIEW_HOLDER:
				View destinationHeader = FontUtil.inflate(mActivity.get().getLayoutInflater(), R.layout.forum_thread_header_view, null);
				viewHolder = new ForumThreadHeaderViewHolder(mActivity.get(), this, mForumThread.get(), destinationHeader);
				break;
			default:
				View itemView = FontUtil.inflate(mActivity.get().getLayoutInflater(), R.layout.forum_thread_response_item, null);
				viewHolder = new ForumThreadViewHolder(mActivity.get(), this, itemView);
				break;
		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ForumResponse response = null;
		ParseUser from = null;

		switch (position) {
			case 0:
				break;
			case FORUM_THREAD_MESSAGE_POSITION:
				try {
					from = mForumThread.get().getCreator();
				} catch (Exception ex) {
					if (BuildConfig.DEBUG_MODE) {
						ex.printStackTrace();
					}
				}
				((ForumThreadViewHolder) holder).setUpPostView(from, null, mForumThread.get());
				break;
			case FORUM_THREAD_RESPONSE_HEADER_POSITION:
				try {
					// Besides returning the top response, this call sets mHasTopResponse, which
					// changes getItemCount and the offsets used for every later row.
					response = checkTopResponse();

					if (response == null) {
						mTvForumResponsesCountHeader = ((ForumThreadViewHolder) holder).mTvHeadingLabel;
						// With no top response the offset is 2. Example: 4 responses give a count
						// of 6, offset 2, so row 2 maps to index 0.
						int offset = getItemCount() - mForumResponses.size();
						int adjustedPosition = position - offset;

						response = mForumResponses.get(adjustedPosition);
					}

					if (response != null) {
						from = response.getCreator();
					}
				} catch (Exception ex) {
					if (BuildConfig.DEBUG_MODE) {
						ex.printStackTrace();
					}
				}

				// With a top response this row is labelled as the top response, and the count
				// label moves to row 3.
				if (mHasTopResponse) {
					((ForumThreadViewHolder) holder).mTvHeadingLabel.setText(R.string.forum_post_list_item_top_response);
				} else {
					((ForumThreadViewHolder) holder).mTvHeadingLabel.setText(mActivity.get().getResources().getQuantityString(R.plurals.plurals_display_forum_thread_response_count,
							mForumResponses.size(), mForumResponses.size()));
				}

				((ForumThreadViewHolder) holder).mTvHeadingLabel.setVisibility(View.VISIBLE);
				((ForumThreadViewHolder) holder).setUpPostView(from, response, null);
				((ForumThreadViewHolder) holder).setForumThread(mForumThread);
				break;
			case FORUM_THREAD_ADDITIONAL_RESPONSE_HEADER_POSITION:
				((ForumThreadViewHolder) holder).mTvHeadingLabel.setVisibility(View.GONE);
				try {
					if (mHasTopResponse) {
						((ForumThreadViewHolder) holder).mTvHeadingLabel.setText(mActivity.get().getResources().getQuantityString(R.plurals.plurals_display_forum_thread_response_count,
								mForumResponses.size(), mForumResponses.size()));
						mTvForumResponsesCountHeader = ((ForumThreadViewHolder) holder).mTvHeadingLabel;
						((ForumThreadViewHolder) holder).mTvHeadingLabel.setVisibility(View.VISIBLE);
					}

					// With a top response the offset is 3. Example: 4 responses give a count of 7,
					// so row 3 maps to index 0.
					int offset = getItemCount() - mForumResponses.size();
					int adjustedPosition = position - offset;

					response = mForumResponses.get(adjustedPosition);

					if (response != null) {
						from = response.getCreator();
					}
				} catch (Exception ex) {
					if (BuildConfig.DEBUG_MODE) {
						ex.printStackTrace();
					}
				}
				((ForumThreadViewHolder) holder).setUpPostView(from, response, null);
				((ForumThreadViewHolder) holder).setForumThread(mForumThread);

				break;
			default:
				((ForumThreadViewHolder) holder).mTvHeadingLabel.setVisibility(View.GONE);
				try {
					int offset = getItemCount() - mForumResponses.size();
					int adjustedPosition = position - offset;

					response = mForumResponses.get(adjustedPosition);

					if (response != null) {
						from = response.getCreator();
					}
				} catch (Exception ex) {
					if (BuildConfig.DEBUG_MODE) {
						ex.printStackTrace();
					}
				}
				((ForumThreadViewHolder) holder).setUpPostView(from, response, null);
				((ForumThreadViewHolder) holder).setForumThread(mForumThread);
				break;
		}
	}

	/**
	 * Returns the thread's top post only when its "state" is "approved", and sets or clears
	 * mTopResponseObjectId and mHasTopResponse to match on every path.
	 */
	private ForumResponse checkTopResponse() {
		if (mForumThread.get().hasTopPost()) {
			ForumResponse topResponse = mForumThread.get().getTopPost();

			if (topResponse != null) {
				try {
					// If reading the state throws, for instance for an object whose data is not
					// fetched or a null state, the catch below looks for the same object in the
					// loaded list and uses that copy's state.
					if (topResponse.getString("state").equals("approved")) {
						mTopResponseObjectId = topResponse.getObjectId();
						mHasTopResponse = true;
						return topResponse;
					} else {
						mTopResponseObjectId = null;
						mHasTopResponse = false;
						return null;
					}
				} catch (Exception ex) {
					if (BuildConfig.DEBUG_MODE) {
						ex.printStackTrace();
					}

					// The top post may not be fetched; fall back to the loaded responses
					for (int i = 0; i < mForumResponses.size(); i++) {
						if (mForumResponses.get(i).getObjectId().equals(topResponse.getObjectId())) {
							topResponse = mForumResponses.get(i);

							if (topResponse.getString("state").equals("approved")) {
								mTopResponseObjectId = topResponse.getObjectId();
								mHasTopResponse = true;
								return topResponse;
							} else {
								mTopResponseObjectId = null;
								mHasTopResponse = false;
								return null;
							}
						}
					}
				}
			} else {
				mTopResponseObjectId = null;
				mHasTopResponse = false;
				return null;
			}
		} else {
			mTopResponseObjectId = null;
			mHasTopResponse = false;
			return null;
		}

		// Reached only when the fallback search finds no loaded response with the top post's id.
		mTopResponseObjectId = null;
		mHasTopResponse = false;
		return null;
	}

	/**
	 * Fetches this thread's approved responses, oldest first. The creator and parent data are
	 * included so binding can read them without further fetches. On error the list is left as it
	 * is.
	 */
	private void loadForumPostList() {
		ParseQuery<ForumResponse> query = ParseQuery.getQuery(ForumResponse.class);
		query.orderByAscending("createdAt");
		query.whereEqualTo("thread", mForumThread.get());
		query.whereEqualTo("state", "approved");
		query.include("creator");
		query.include("parentResponse");
		query.include("parentResponseCreator");

		query.findInBackground(new FindCallback<ForumResponse>() {
			@Override
			public void done(List<ForumResponse> objects, ParseException e) {
				if (e == null) {
					mForumResponses = objects;
					// The inserted range starts right after the fixed rows. Example: 5 results
					// with no top response give a count of 7, so the insertion is at row 2 for 5
					// items.
					notifyItemRangeInserted(getItemCount() - objects.size(), objects.size());
					mActivity.get().scrollToResponse();
				}
			}
		});
	}

	/**
	 * Only a weak reference is kept, so the caller must hold the listener elsewhere; otherwise the
	 * call methods below do nothing.
	 */
	public void setForumThreadAdapterListener(ForumThreadAdapterListener listener) {
		mListener = new WeakReference<>(listener);
	}

	/**
	 * position is an adapter row. Nothing happens once the activity is finishing.
	 */
	public void removeResponseFromList(ForumResponse cloudObject, int position) {
		if (!mActivity.get().isFinishing()) {
			if (mHasTopResponse) {
				// Removing row 2 removes the top response: its copy in the list is deleted at row
				// i+3. The passed object then becomes the thread's "topPost", and checkTopResponse
				// re-reads it, clearing the top response if its state is not approved.
				if (position == FORUM_THREAD_RESPONSE_HEADER_POSITION) {
					for (int i = 0; i < mForumResponses.size(); i++) {
						if (mForumResponses.get(i).getObjectId().equals(mTopResponseObjectId)) {
							mForumResponses.remove(i);
							notifyItemRemoved(i + 3);
						}
					}
					mForumThread.get().put("topPost", cloudObject);
					checkTopResponse();

					notifyItemRemoved(2);
					notifyItemChanged(2);
				} else {
					if (cloudObject.getObjectId().equals(mTopResponseObjectId)) {
						// With a top response row, list index = position - 3. Example: row 5
						// removes index 2.
						mForumResponses.remove(position - 3);
						mForumThread.get().put("topPost", cloudObject);
						notifyItemRemoved(position);
						checkTopResponse();

						notifyItemRemoved(2);
						notifyItemChanged(2);
					} else {
						mForumResponses.remove(position - 3);
						notifyItemRemoved(position);
						// Row 3 carries the count label in this layout, so it is rebound.
						// Otherwise the remembered label is rewritten directly.
						if (FORUM_THREAD_ADDITIONAL_RESPONSE_HEADER_POSITION == position) {
							notifyItemChanged(3);
						} else {
							try {
								if (mTvForumResponsesCountHeader != null) {
									mTvForumResponsesCountHeader.setText(mActivity.get().getResources().getQuantityString(R.plurals.plurals_display_forum_thread_response_count,
											mForumResponses.size(), mForumResponses.size()));
								}
							} catch (Exception ex) {
								if (BuildConfig.DEBUG_MODE) {
									ex.printStackTrace();
								}
							}
						}
					}
				}
			} else {
				// Without a top response row, list index = position - 2. Row 2 carries the count
				// label here.
				mForumResponses.remove(position - 2);
				notifyItemRemoved(position);
				if (FORUM_THREAD_RESPONSE_HEADER_POSITION == position) {
					notifyItemChanged(2);
				} else {
					try {
						if (mTvForumResponsesCountHeader != null) {
							mTvForumResponsesCountHeader.setText(mActivity.get().getResources().getQuantityString(R.plurals.plurals_display_forum_thread_response_count,
									mForumResponses.size(), mForumResponses.size()));
						}
					} catch (Exception ex) {
						if (BuildConfig.DEBUG_MODE) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * The thread is replaced only when non-null, but the whole list is always refreshed.
	 */
	public void updateForumThread(ForumThread cloudObject) {
		if (cloudObject != null) {
			mForumThread = new WeakReference<>(cloudObject);
		}
		notifyDataSetChanged();
	}

	/**
	 * The new response becomes the last row. After the insertion is notified and the count label
	 * updated, the list scrolls to it.
	 */
	public void addResponseToList(ForumResponse newResponse) {
		mForumResponses.add(newResponse);
		notifyItemInserted(getItemCount() - 1);
		if (mTvForumResponsesCountHeader != null) {
			mTvForumResponsesCountHeader.setText(mActivity.get().getResources().getQuantityString(R.plurals.plurals_display_forum_thread_response_count,
					mForumResponses.size(), mForumResponses.size()));
		}

		mActivity.get().mRecyclerViewPostList.smoothScrollToPosition(getItemCount() - 1);
	}

	/**
	 * Replaces the response shown at an adapter row. This branches on mTopResponseObjectId, and
	 * nothing is done for a null object or a finishing activity.
	 */
	public void updateResponseInAdapter(int position, ForumResponse cloudObject) {
		if (cloudObject != null && !mActivity.get().isFinishing()) {
			if (mTopResponseObjectId != null) {
				// For row 2, the matching copy in the list is replaced and its own row (i+3)
				// refreshed, and the method returns at the first match.
				if (position == FORUM_THREAD_RESPONSE_HEADER_POSITION) {
					for (int i = 0; i < mForumResponses.size(); i++) {
						if (mForumResponses.get(i).getObjectId().equals(mTopResponseObjectId)) {
							try {
								mForumResponses.set(i, cloudObject);
								notifyItemChanged(i + 3);
								return;
							} catch (Exception ex) {
								if (BuildConfig.DEBUG_MODE) {
									ex.printStackTrace();
								}
							}
						}
					}
				} else {
					try {
						// When the edited response is the top one, the thread's "topPost" is
						// updated too and row 2 refreshed so both copies agree.
						if (cloudObject.getObjectId().equals(mTopResponseObjectId)) {
							mForumResponses.set(position - 3, cloudObject);
							mForumThread.get().put("topPost", cloudObject);
							notifyItemChanged(2);
						} else {
							mForumResponses.set(position - 3, cloudObject);
						}
					} catch (Exception ex) {
						if (BuildConfig.DEBUG_MODE) {
							ex.printStackTrace();
						}
					}
				}
			} else {
				try {
					// Exceptions here, such as an index outside the list, are caught and the list
					// is left unchanged.
					mForumResponses.set(position - 2, cloudObject);
				} catch (Exception ex) {
					if (BuildConfig.DEBUG_MODE) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Forwards to the listener only while it is still reachable and the activity is not finishing.
	 */
	public void callGoToUserProfile(ParseUser user) {
		if ((mListener == null || mListener.get() == null) || mActivity.get().isFinishing()) {
			return;
		}
		mListener.get().goToUserProfile(user);
	}

	public void callNotifyReply(ParseUser user) {
		if ((mListener == null || mListener.get() == null) || mActivity.get().isFinishing()) {
			return;
		}
		mListener.get().notifyReply(user);
	}

	/**
	 * Counts responses only, not the header, message or top response rows.
	 */
	public int size() {
		return mForumResponses != null ? mForumResponses.size() : 0;
	}

	/**
	 * Returns null for an index at or beyond the end of the list, instead of throwing.
	 */
	public ForumResponse get(int i) {
		return (mForumResponses != null && i < mForumResponses.size()) ? mForumResponses.get(i) : null;
	}

	/**
	 * Callbacks the adapter forwards to through callGoToUserProfile and callNotifyReply.
	 */
	public interface ForumThreadAdapterListener {
		void goToUserProfile(ParseUser user);

		void notifyReply(ParseUser user);
	}
}
