package com.quaratec.utility.optics;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.quaratec.R;

/**
 * Gives an edit-text screen its toolbar: the header as title, the navigation button as Cancel and
 * a Done item, both reported to the listener.
 */
public class EditPostTextUtil {

	public interface EditPostTextListener {
		void editPostTextDone();

		void editPostTextCancel();
	}

	private EditPostTextListener mListener;

	public void setMediaListener(EditPostTextListener listener) {
		mListener = listener;
	}

	public void setEditTextToolbar(Toolbar toolbar, int headerStringRes) {
		toolbar.setTitle(headerStringRes);
		toolbar.setNavigationIcon(R.drawable.back_arrow);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.editPostTextCancel();
			}
		});
		toolbar.inflateMenu(R.menu.menu_crop);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() != R.id.menuDone)
					return false;
				mListener.editPostTextDone();
				return true;
			}
		});
	}
}
