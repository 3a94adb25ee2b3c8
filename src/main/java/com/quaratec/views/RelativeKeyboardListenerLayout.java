package com.quaratec.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

/**
 * Root layout of a screen that resizes for the soft keyboard: when its height shrinks at the same
 * width the keyboard has opened, when it grows again the keyboard has closed.
 */
public class RelativeKeyboardListenerLayout extends RelativeLayout {

	public static final String CLASS_NAME = RelativeKeyboardListenerLayout.class.getSimpleName();
	public static final boolean DEBUG_CLASS = false;

	public interface SoftKeyboardVisibilityChangeListener {
		void onSoftKeyboardShow();
		void onSoftKeyboardHide();
	}

	private SoftKeyboardVisibilityChangeListener mListener;
	private boolean mKeyboardShown = false;

	public RelativeKeyboardListenerLayout(Context context) {
		super(context);
	}

	public RelativeKeyboardListenerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RelativeKeyboardListenerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnSoftKeyboardVisibilityChangeListener(SoftKeyboardVisibilityChangeListener listener) {
		mListener = listener;
	}

	/**
	 * A change of width (rotation) or the first layout tells nothing about the keyboard.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (oldh > 0 && w == oldw) {
			if (h < oldh) {
				setKeyboardShown(true);
			} else if (h > oldh) {
				setKeyboardShown(false);
			}
		}
	}

	/**
	 * Hides the soft keyboard of the activity's focused view (or of this layout's window).
	 */
	public void setKeyboardClosed(Activity activity) {
		final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		final View focus = activity.getCurrentFocus();
		inputMethodManager.hideSoftInputFromWindow(focus != null ? focus.getWindowToken() : getWindowToken(), 0);
		setKeyboardShown(false);
	}

	private void setKeyboardShown(boolean shown) {
		if (shown != mKeyboardShown) {
			mKeyboardShown = shown;
			if (mListener != null) {
				if (shown) {
					mListener.onSoftKeyboardShow();
				} else {
					mListener.onSoftKeyboardHide();
				}
			}
		}
	}
}
