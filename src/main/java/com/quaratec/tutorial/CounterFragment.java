/*
 * Shows a single number. getInstance stores it in the arguments under "entries", and onCreateView
 * reads it back and displays it. updateCounter changes it later, but only after onCreateView has
 * set the text view.
 */
package com.quaratec.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaratec.R;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.FontUtil;

public class CounterFragment extends Fragment {

    public static final String TAG = "CounterFragment";

    private static final boolean DEBUG_THIS = false;
    private static final String CLASS_NAME = CounterFragment.class.getSimpleName();
    private static final boolean DEBUG_METHOD_CALLS = false;

    private TextView counter;

    /**
     * Passing the count through arguments lets the value survive fragment recreation.
     */
    public static CounterFragment getInstance(int entries) {
        CounterFragment counterFragment = new CounterFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("entries", entries);
        counterFragment.setArguments(arguments);
        return counterFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = FontUtil.inflate(inflater, R.layout.fragment_counter, container, false);
        counter = (TextView) v.findViewById(R.id.tvCounter);
        // Without arguments, the layout's own text stays as it is.
        if (getArguments() != null) {
            int entries = getArguments().getInt("entries");
            updateCounter(entries);
        }

        return v;
    }

    /**
     * The count is turned into text by concatenation, so 5 displays as "5".
     */
    public void updateCounter(int count) {
        counter.setText("" + count);
    }

    @Override
    public void onDestroy() {
        Dlog.d(CLASS_NAME + " .onDestroy()", "onDestroy", DEBUG_THIS);
        super.onDestroy();
    }
}
