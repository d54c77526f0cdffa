/*
 * A CheckBoxPreference whose title can wrap onto several lines: after the standard binding it
 * turns off single-line mode on the title view, and its constructors pass straight through.
 */
package com.solrivio.ayetkursimp3;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{

    public CustomCheckboxPreference( Context context )
    {
        super( context );
    }


    public CustomCheckboxPreference( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }


    public CustomCheckboxPreference( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    }


    public CustomCheckboxPreference( Context context, AttributeSet attrs, int defStyleAttrs, int defStyleRes )
    {
        super( context, attrs, defStyleAttrs, defStyleRes );
    }


    @Override
    public final void onBindViewHolder( PreferenceViewHolder holder )
    {
        // The standard binding runs first, then the title view is changed.
        super.onBindViewHolder( holder );
        // Let long titles wrap onto several lines.
        TextView textView = (TextView) holder.findViewById( android.R.id.title );
        // Skipped when the bound layout has no view with android.R.id.title.
        if ( textView != null )
        {
            textView.setSingleLine( false );
        }
    }
}
