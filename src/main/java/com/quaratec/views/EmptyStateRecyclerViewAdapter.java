/*
 * Adapter that always shows exactly one row, a placeholder built from the empty-state layout and
 * filled according to the type given at construction. onCreateViewHolder inflates the layout and
 * the holder looks up its four views once; onBindViewHolder then sets the texts and button action
 * for the chosen type. Only CONNECTION is handled: it hides the image, shows the connection
 * strings and makes the button start SettingsActivity. Any other type leaves the inflated views as
 * the layout defines them.
 */
package com.quaratec.views;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratec.R;
import com.quaratec.activities.SettingsActivity;

import java.lang.ref.WeakReference;

public class EmptyStateRecyclerViewAdapter
        extends RecyclerView.Adapter<EmptyStateRecyclerViewAdapter.ViewHolderEmptyState>
{

    // Provide references to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolderEmptyState extends RecyclerView.ViewHolder
    {

        /**
         * Looked up once per holder, so binding does not search the view tree again.
         */
        public final ImageView mImageView;
        public final TextView mTvHeader;
        public final TextView mTvBody;
        public final Button mButton;

        public ViewHolderEmptyState(View itemView)
        {
            super(itemView);

            mImageView = (ImageView) itemView.findViewById(R.id.view_holder_empty_state_iv);
            mTvHeader = (TextView) itemView.findViewById(R.id.view_holder_empty_state_tv_header);
            mTvBody = (TextView) itemView.findViewById(R.id.view_holder_empty_state_tv_body);
            mButton = (Button) itemView.findViewById(R.id.view_holder_empty_state_btn);
        }
    }

    public static final int CONNECTION = 0;

    /**
     * Held weakly so the adapter does not keep the context alive; the click handler reads it at
     * click time.
     */
    private final WeakReference<Context> mContext;

    private int mEmptyStateType;

    public EmptyStateRecyclerViewAdapter(Context context, int emptyStateType)
    {
        mContext = new WeakReference<>(context);
        mEmptyStateType = emptyStateType;
    }

    @Override
    public int getItemCount()
    {
        // Fixed at one, so the list always shows the single empty-state row.
        return 1;
    }

    @Override
    public ViewHolderEmptyState onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_holder_empty_state, parent, false);
        
        return new ViewHolderEmptyState(view);
    }

    @Override
    public void onBindViewHolder(ViewHolderEmptyState holder, int position)
    {
        switch (mEmptyStateType)
        {
            case CONNECTION:
                holder.mImageView.setVisibility(View.GONE);
                holder.mTvHeader.setText(R.string.empty_state_connection_header);
                holder.mTvBody.setText(R.string.empty_state_connection_body);
                holder.mButton.setText(R.string.empty_state_connection_button);
                // The listener is set on every bind, replacing any earlier one on a reused holder.
                holder.mButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // noinspection ConstantConditions
                        mContext.get().startActivity(new Intent(mContext.get(), SettingsActivity.class));
                    }
                });
                break;
        }
    }

}
