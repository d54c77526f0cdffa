/*
 * Tests two custom widgets on a 1440dp-wide screen. ColumnGridLayoutManager chooses its span count
 * from the width the RecyclerView is laid out with. The first test follows it through attaching,
 * layout, detaching and attaching again, and checks that the count always comes from the
 * constructor's value and not from a count chosen earlier. CustomCheckboxPreference lifts the
 * single-line limit from its title when bound, and the second test binds it by hand to show this.
 */
package com.solrivio.ayetkursimp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1440dp-h900dp")
public class ControlsTest
{
    @Test
    public void spanCountFollowsTheLaidOutWidthAndStaysOnceDetached()
    {
        Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
        RecyclerView recyclerView = new RecyclerView( activity );
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager( activity, 2 );
        recyclerView.setLayoutManager( layoutManager );
        FrameLayout root = new FrameLayout( activity );
        activity.setContentView( root );
        root.addView( recyclerView );
        // Attached before layout: the width is 0, so the count waits for the first layout.
        assertEquals( 2, layoutManager.getSpanCount() );
        // Idling the main looper runs the pending layout pass, which gives the RecyclerView its
        // width and lets the manager recompute its count.
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( 1440, recyclerView.getWidth() );
        // Reference 720: three columns of 480 and four of 360 come closer, five of 288 stop the loop.
        assertEquals( 4, layoutManager.getSpanCount() );

        // With the view detached there is no width to measure, and the test expects
        // computeSpanCount to return the requested count of 3 unchanged.
        root.removeView( recyclerView );
        assertEquals( 3, layoutManager.computeSpanCount( 3 ) );
        // Attached again at the same width: counted from the given 2 again, not from the 4 chosen.
        root.addView( recyclerView );
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( 4, layoutManager.getSpanCount() );
    }


    @Test
    public void longCheckboxTitleWraps()
    {
        Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference( activity,
                Robolectric.buildAttributeSet().addAttribute( android.R.attr.title, "A title long enough to need a second line" ).build() );
        // The preference's own layout is inflated with no parent, so the test checks the real
        // title view that binding touches.
        View view = LayoutInflater.from( activity ).inflate( preference.getLayoutResource(), null );
        TextView title = (TextView) view.findViewById( android.R.id.title );
        // The title is forced to one line first, so the check on maxLines afterwards shows that
        // binding removed that limit.
        title.setSingleLine( true );

        // createInstanceForTests wraps the bare view so onBindViewHolder can run without any
        // RecyclerView.
        preference.onBindViewHolder( PreferenceViewHolder.createInstanceForTests( view ) );

        assertEquals( "A title long enough to need a second line", title.getText().toString() );
        // Integer.MAX_VALUE is the maxLines value meaning no line limit, which lets the long title
        // wrap.
        assertEquals( Integer.MAX_VALUE, title.getMaxLines() );
    }
}
