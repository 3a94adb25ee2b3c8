/*
 * Robolectric tests of the intro pager. Pressing Next until the last page shows the exit button,
 * which leads to the landing screen, and Skip leads there directly. Each test builds a fully
 * set-up intro activity and checks the class of the activity started next.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.quaratec.AppHost;
import com.quaratec.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ActivityAppIntroTest extends AppHost {

	@Test
	public void pagingToTheLastCardLeadsToLanding() throws Exception {
		Activity intro = Robolectric.buildActivity(ActivityAppIntro.class).setup().get();
		RecyclerView pages = intro.findViewById(R.id.activity_app_intro_prv_intro_views);
		int count = pages.getAdapter().getItemCount();
		// The adapter must hold one page per entry of the intro screens array, so the two counts
		// have to agree.
		assertEquals(intro.getResources().obtainTypedArray(R.array.app_intro_screens).length(), count);
		// Starting at 1 makes count − 1 taps: with 4 pages, three taps move from page 0 to page 3.
		// Waiting for the scroll to settle after each tap keeps the next tap from landing
		// mid-scroll.
		for (int i = 1; i < count; i++) {
			intro.findViewById(R.id.activity_app_intro_btn_next_screen).performClick();
			waitUntil(() -> pages.getScrollState() == RecyclerView.SCROLL_STATE_IDLE, 5000);
		}
		assertTrue(intro.findViewById(R.id.activity_app_intro_tv_exodus_button).isShown());
		intro.findViewById(R.id.activity_app_intro_tv_exodus_button).performClick();
		assertEquals(LandingActivity.class, next().getClass());
	}

	@Test
	public void skipLeadsToLanding() throws Exception {
		Activity intro = Robolectric.buildActivity(ActivityAppIntro.class).setup().get();
		intro.findViewById(R.id.activity_app_intro_btn_skip_intro).performClick();
		assertEquals(LandingActivity.class, next().getClass());
	}
}
