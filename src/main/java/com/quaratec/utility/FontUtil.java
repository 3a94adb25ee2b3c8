/*
 * Applies custom typefaces from the app's assets to TextViews after layout inflation. inflate
 * wraps LayoutInflater and passes the result to setupFontsForView, which walks the view tree and
 * picks a font for each TextView from its tag or from a fallback name. getTypeface loads each
 * asset file once and then reuses it from a static cache shared by all callers.
 */
package com.quaratec.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

public class FontUtil {

    public static final String FONT_SUFFIX = ".ttf";

    private static final HashMap<String, Typeface> TYPEFACES = new HashMap<String, Typeface>();

    /**
     * Attaches to root only when one is given, the same default LayoutInflater uses for its
     * three-argument form.
     */
    public static View inflate(LayoutInflater inflater, int resource, ViewGroup root) {
        return inflate(inflater, resource, root, root != null);
    }

    public static View inflate(LayoutInflater inflater, int resource, ViewGroup root,
            boolean attachToRoot) {
        View v = inflater.inflate(resource, root, attachToRoot);
        // In the layout editor's preview the view is returned without any font setup.
        if (v.isInEditMode()) {
            return v;
        }
        setupFontsForView(v);
        return v;
    }

    /**
     * A TextView's tag must be a String or null, or the cast fails; a tag of "Title" loads the
     * asset "Title.ttf". A ViewGroup is only recursed into and never gets a font itself, and the
     * tag takes precedence over defaultFont.
     */
    public static void setupFontsForView(View view, String defaultFont) {
        // Use recursion to set all children of our view to use custom fonts.
        if (view instanceof ViewGroup) {
            int childCount = ((ViewGroup) view).getChildCount();

            for (int i = 0; i < childCount; i++) {
                setupFontsForView(((ViewGroup) view).getChildAt(i), defaultFont);
            }
        } else if (view instanceof TextView) {
            TextView tv = (TextView) view;

            // Set custom font named by the view's tag.
            String customFont = (String) tv.getTag();

            if (customFont != null) {
                tv.setTypeface(getTypeface(view.getContext(), customFont + FONT_SUFFIX));
            } else if (defaultFont != null) {
                // Otherwise use default font if provided.
                tv.setTypeface(getTypeface(view.getContext(), defaultFont + FONT_SUFFIX));
            }
        }
    }

    public static void setupFontsForView(View view) {
        setupFontsForView(view, null);
    }

    /**
     * fontName is the full asset path including the suffix, and the cache key is that exact
     * string, so "A.ttf" and "a.ttf" become two separate entries.
     */
    public static Typeface getTypeface(Context context, String fontName) {
        Typeface t = null;

        if (TYPEFACES.containsKey(fontName)) {
            t = TYPEFACES.get(fontName);
        } else {
            t = Typeface.createFromAsset(context.getAssets(), fontName);
            TYPEFACES.put(fontName, t);
        }

        return t;
    }
}
