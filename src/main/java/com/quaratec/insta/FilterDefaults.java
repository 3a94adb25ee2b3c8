/*
 * Holds fixed brightness, contrast and saturation values for six named filters (XPRO, HUDSON,
 * EARLYBIRD, WILLOW, HEFE, RISE) as public static float constants, three per filter, which callers
 * read directly without creating an instance. Every value lies between 0.9 and 1.3 except
 * WILLOW_BRIGHTNESS, which is 2.5. The class has no methods and keeps no state beyond these
 * constants.
 */
package com.quaratec.insta;

// Provide default attributes for the various Filters
@SuppressWarnings("unused")
public class FilterDefaults {

    private static final String TAG = FilterDefaults.class.getSimpleName();

    public static final float XPRO_BRIGHTNESS = 1.2f;
    public static final float XPRO_CONTRAST = 1.2f;
    public static final float XPRO_SATURATION = 1.3f;

    public static final float HUDSON_BRIGHTNESS = 1.2f;
    public static final float HUDSON_CONTRAST = 1.1f;
    public static final float HUDSON_SATURATION = 0.9f;

    public static final float EARLYBIRD_BRIGHTNESS = 1.2f;
    public static final float EARLYBIRD_CONTRAST = 1.1f;
    public static final float EARLYBIRD_SATURATION = 1.2f;

    public static final float WILLOW_BRIGHTNESS = 2.5f;
    public static final float WILLOW_CONTRAST = 1.1f;
    public static final float WILLOW_SATURATION = 1.0f;

    public static final float HEFE_BRIGHTNESS = 1.3f;
    public static final float HEFE_CONTRAST = 1.0f;
    public static final float HEFE_SATURATION = 1.3f;

    public static final float RISE_BRIGHTNESS = 1.2f;
    public static final float RISE_CONTRAST = 1.0f;
    public static final float RISE_SATURATION = 0.9f;

}
