package com.quaratec.activities;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.utility.Utils;
import com.quaratec.widget.PagingRecyclerView;
import com.quaratec.widget.RecyclerViewPositionIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityAppIntro extends AppCompatActivity implements View.OnClickListener, PagingRecyclerView.MotionListener
{
    private PagingRecyclerView mRecyclerView;
    private RecyclerViewPositionIndicator mRvpiPositionIndicator;
    private View mExidousBtn;
    private int mDiviceWidth = -1;
    /**
     * This is set in the instance initializer, so the entrance animation runs on the first
     * onResume of each activity instance only. A recreated activity animates again.
     */
    private boolean hasNotAnimated;
    {
        hasNotAnimated = true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_intro);

        // Resource views.
        mExidousBtn = findViewById(R.id.activity_app_intro_tv_exodus_button);
        View btnSkipIntro = findViewById(R.id.activity_app_intro_btn_skip_intro);
        View btnNextScreen = findViewById(R.id.activity_app_intro_btn_next_screen);
        mRecyclerView = (PagingRecyclerView) findViewById(R.id.activity_app_intro_prv_intro_views);
        mRvpiPositionIndicator = (RecyclerViewPositionIndicator) findViewById(R.id.activity_app_intro_rvpi_position_indicator);

        // Setup views.
        btnSkipIntro.setVisibility(View.GONE);
        btnNextScreen.setVisibility(View.GONE);
        mRvpiPositionIndicator.setVisibility(View.GONE);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        // Setup the appintro screen data.
        List<List<String>> textList = new ArrayList<>();
        List<Drawable> drawableList = new ArrayList<>();
        TypedArray textArray = getResources().obtainTypedArray(R.array.app_intro_screens);
        TypedArray imageArray = getResources().obtainTypedArray(R.array.app_intro_screen_images);
        int screenCount = textArray.length();

        for (int i = 0; i < screenCount; i++)
        {
            int id = textArray.getResourceId(i, 0);

            // Screens whose entry has no resource are skipped, so the item count can be smaller
            // than screenCount.
            if (id > 0)
            {
                textList.add(Arrays.asList(getResources().getStringArray(id)));
            }

            // The image array is read at the same index as the text array. Missing images are
            // stored as null so later images stay on their own screens.
            id = imageArray.getResourceId(i, 0);

            drawableList.add(id > 0 ? ContextCompat.getDrawable(this, id) : null);
        }

        // Both arrays must be recycled once read and not used afterward.
        textArray.recycle();
        imageArray.recycle();

        // Connect the adapter to the recyclerView.
        mRecyclerView.setAdapter(new AppIntroInfoAdapter(textList, drawableList));
        mRecyclerView.setLayoutManager(layoutManager);
        mRvpiPositionIndicator.setRecyclerView(mRecyclerView);
        mRvpiPositionIndicator.remeasure();
        mRecyclerView.setMotionListener(this);

        mExidousBtn.setOnClickListener(this);
        btnSkipIntro.setOnClickListener(this);
        btnNextScreen.setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (hasNotAnimated)
        {
            hasNotAnimated = false;

            View btnSkipIntro = findViewById(R.id.activity_app_intro_btn_skip_intro);
            View btnNextScreen = findViewById(R.id.activity_app_intro_btn_next_screen);

            // Offsets are in pixels. Skip slides in from the left, next from the right, and the
            // indicator rises from below.
            btnSkipIntro.startAnimation(setupTranslateAnimation(500, -500f, 0f, btnSkipIntro, false));
            btnNextScreen.startAnimation(setupTranslateAnimation(500, 500f, 0f, btnNextScreen, false));
            mRvpiPositionIndicator.startAnimation(setupTranslateAnimation(500, 500f, 0f, mRvpiPositionIndicator, true));
        }
    }

    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();
        switch (viewId)
        {
            case R.id.activity_app_intro_btn_skip_intro:
            case R.id.activity_app_intro_tv_exodus_button:
            {
                CoPhotoApplication.goToLanding(ActivityAppIntro.this);

                break;
            }
            case R.id.activity_app_intro_btn_next_screen:
            {
                // Advancing only while idle stops rapid taps from stacking scrolls and pushing the
                // indicator ahead of the page.
                if(mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE)
                {
                    // The width is read once and cached. Scrolling by one display width assumes
                    // each page fills the screen width.
                    if (mDiviceWidth == -1)
                    {
                        mDiviceWidth = getResources().getDisplayMetrics().widthPixels;
                    }

                    // Scoot the user over to the next screen at the recyclerview.
                    mRecyclerView.smoothScrollBy(mDiviceWidth, 0);

                    // Advance the position indicator bars.
                    mRvpiPositionIndicator.setCurrentIndicatorPosition(mRecyclerView.getCurrentPosition() + 1);

                    // if the user is about to view the last page in the introduction.
                    // Then present them the exidous button from the landing page to get them to move on already.
                    mExidousBtn.setVisibility(mRecyclerView.getCurrentPosition() + 1 < mRecyclerView.getAdapter().getItemCount() - 1 ? View.GONE : View.VISIBLE);
                }
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Called with the page the recycler settled on. Any position at or past the last index shows
     * the exit button.
     */
    @Override
    public void motionSide(int newPosition)
    {
        // Set visibility of the exodus button depending on whether we are on the last page.
        mExidousBtn.setVisibility(newPosition >= mRecyclerView.getAdapter().getItemCount() - 1 ? View.VISIBLE : View.GONE);

        // Update the position indicator so that the user always has context about how far they are in the app introduction.
        mRvpiPositionIndicator.setCurrentIndicatorPosition(newPosition);
    }

    /**
     * Set up a translate animation for animating view transitions.
     */
    public TranslateAnimation setupTranslateAnimation(int durationMillis, float valueStart, float valueEnd, final View animatedView, boolean isVertical)
    {
        // Returns null when animatedView is null.
        TranslateAnimation animation = null;

        if (animatedView != null)
        {
            if (isVertical)
            {
                // Vertical mode moves only Y from valueStart to valueEnd; horizontal mode moves
                // only X.
                animation = new TranslateAnimation(0f, 0f, valueStart, valueEnd);
            }
            else
            {
                animation = new TranslateAnimation(valueStart, valueEnd, 0f, 0f);
            }

            animation.setDuration(durationMillis);
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    // The animated views start GONE, so they are shown at the start of the
                    // animation rather than after it.
                    animatedView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
        }

        return animation;
    }

    /**
     * Provides up to four rows of vertical text field views, allowing for varying amounts of text to be displayed.
     * The last row of content is known to be a description of content.
     * The second row of content is assumed to be a descriptor name or perhaps a associated number with an independent context.
     * The third row of content is either an action word or phrase to relay a point or assist as a HTML anchor.
     *
     */
    public class AppIntroInfoAdapter extends RecyclerView.Adapter<AppIntroInfoAdapter.ViewHolder>
    {
        private final List<List<String>> mTextList;
        private final List<Drawable> mDrawableList;
        private int mSpacing = -1;

        public AppIntroInfoAdapter(List<List<String>> textList, List<Drawable> drawableList)
        {
            mTextList = textList;
            mDrawableList = drawableList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            ViewHolder holder;

            // The final card uses a different layout.
            if (viewType != getItemCount() - 1)
            {
                View appIntroInfo = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_app_intro, parent, false);
                View btnSkipIntro = appIntroInfo.findViewById(R.id.viewholder_app_intro_iv_intro_image);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnSkipIntro.getLayoutParams();

                // The first card's image is 200dp tall; the others are 250dp. Both get a 20dp top
                // and bottom padding.
                if (mSpacing == -1)
                {
                    // The pixel value is computed once and reused for later holders.
                    mSpacing = Utils.dpToPx(20);
                }

                if (viewType == 0)
                {
                    params.height = Utils.dpToPx(200);
                    btnSkipIntro.setPadding(0, mSpacing, 0, mSpacing);
                }
                else
                {
                    params.height = Utils.dpToPx(250);
                    btnSkipIntro.setPadding(0, mSpacing, 0, mSpacing);
                }

                btnSkipIntro.setLayoutParams(params);

                holder = new ViewHolder(appIntroInfo);
            }
            else
            {
                View appIntroFinalCard = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_app_intro_last_card, parent, false);

                holder = new ViewHolder(appIntroFinalCard);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            // Visibility is reset on every bind, because it depends on the position this holder is
            // bound to.
            holder.initViewVisibility();

            // There should be 4 text fields corresponding to all the places that views are represented in the holder view.
            holder.mTvTopText.setText(mTextList.get(position).get(0));
            // Each screen's string array needs at least four entries, or get(3) throws
            // IndexOutOfBoundsException. The third entry is parsed as HTML.
            holder.mTvPartNumber.setText(mTextList.get(position).get(1));
            holder.mTvPartAction.setText(Html.fromHtml(mTextList.get(position).get(2)));
            holder.mTvPartDescription.setText(mTextList.get(position).get(3));

            // A screen without an image has a null entry.
            if (mDrawableList.size() > position && mDrawableList.get(position) != null)
            {
                holder.mIvIntroImage.setImageDrawable(mDrawableList.get(position));
                holder.mIvIntroImage.setVisibility(View.VISIBLE);
            }
            else
            {
                // INVISIBLE rather than GONE keeps the image's space, so the text stays where it
                // would be with an image.
                holder.mIvIntroImage.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount()
        {
            // The count follows the text list, not the image list.
            return mTextList.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // Each position gets its own view type, so holders are never reused across positions.
            // onCreateViewHolder relies on this by treating viewType as the position.
            return position;
        }

        class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView mTvTopText;
            public ImageView mIvIntroImage;
            public TextView mTvPartNumber;
            public TextView mTvPartAction;
            public TextView mTvPartDescription;
            private ImageView mIvAppLogo;

            public ViewHolder(View infoView)
            {
                super(infoView);

                mIvAppLogo = (ImageView) infoView.findViewById(R.id.viewholder_app_intro_iv_app_logo);
                mTvTopText = (TextView) infoView.findViewById(R.id.viewholder_app_intro_tv_top_text);
                mIvIntroImage = (ImageView) infoView.findViewById(R.id.viewholder_app_intro_iv_intro_image);
                mTvPartNumber = (TextView) infoView.findViewById(R.id.viewholder_app_intro_tv_part_number);
                mTvPartAction = (TextView) infoView.findViewById(R.id.viewholder_app_intro_tv_part_action);
                mTvPartDescription = (TextView) infoView.findViewById(R.id.viewholder_app_intro_tv_part_description);
            }

            /**
             * The last-card block runs after the first-card block and overrides it. With a single
             * card, that card keeps the logo and top text but hides the part number and
             * description.
             */
            public void initViewVisibility()
            {
                // 1. If we are looking at the hello card...
                if (getAdapterPosition() == 0)
                {
                    // Show TopText and Icon, hide PartNumber.
                    mTvTopText.setVisibility(View.VISIBLE);
                    mTvPartNumber.setVisibility(View.GONE);
                    mIvAppLogo.setVisibility(View.VISIBLE);
                }
                else
                {
                    // 2. If we are looking at any other card
                    // Hide TopText and Show PartNumber and No Icon.
                    mTvTopText.setVisibility(View.GONE);
                    mTvPartNumber.setVisibility(View.VISIBLE);
                    mIvAppLogo.setVisibility(View.GONE);
                }

                // 1. If we are looking at the last card...
                if (getAdapterPosition() == getItemCount() -1)
                {
                    // Show TopText, hide Description and PartNumber.
                    mTvTopText.setVisibility(View.VISIBLE);
                    mTvPartDescription.setVisibility(View.GONE);
                    mTvPartNumber.setVisibility(View.GONE);
                }
                else
                {
                    // 2. If we are looking at any other card
                    // Show the description.
                    mTvPartDescription.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
