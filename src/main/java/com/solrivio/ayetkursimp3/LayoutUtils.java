/*
 * Reads two layout settings from the app's resources for the grid code: a boolean flag and a width
 * in pixels.
 */
package com.solrivio.ayetkursimp3;

import android.content.Context;

/**
 * Layout settings read from the app's resources.
 */
final class LayoutUtils
{
    private LayoutUtils()
    {
    }


    /**
     * Returns whether grids adapt their column count to the width they get.
     */
    static boolean isAdaptiveLayout( Context context )
    {
        // The value comes from the resource set that matches the current configuration.
        return context.getResources().getBoolean( R.bool.adaptive_layout );
    }


    /**
     * Returns the width, in pixels, that the configured column count is meant for.
     */
    static int getReferenceWidth( Context context )
    {
        // getDimensionPixelSize converts the dimension to whole pixels for the current display
        // density.
        return context.getResources().getDimensionPixelSize( R.dimen.reference_width );
    }
}
