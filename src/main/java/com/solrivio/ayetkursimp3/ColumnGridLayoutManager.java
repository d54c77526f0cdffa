/*
 * A GridLayoutManager that, when adaptive layout is on, swaps the requested span count for the
 * count whose column width comes closest to a reference width. setSpanCount records the requested
 * count in columnCount, and the computed count goes through super.setSpanCount when the
 * RecyclerView attaches or, if it has no width yet, after its next global layout.
 */
package com.solrivio.ayetkursimp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    protected int columnCount;
    /**
     * Weak, so a detached RecyclerView is not kept alive; it is set on attach and cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>( null );


    public ColumnGridLayoutManager( Context context, int spanCount )
    {
        super( context, spanCount );
    }


    /**
     * Returns the input unchanged when no view is attached, the width is still 0, or adaptive
     * layout is off.
     */
    protected final int computeSpanCount( int spanCount )
    {
        RecyclerView recyclerView = this.recyclerView.get();
        if ( recyclerView == null )
        {
            return spanCount;
        }

        if ( recyclerView.getWidth() == 0 )
        {
            // Not laid out yet: recompute once the width is known.
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            // The listener removes itself on its first call and then recomputes from columnCount.
            vto.addOnGlobalLayoutListener( new SpanCountUpdater( recyclerView ) );
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if ( !LayoutUtils.isAdaptiveLayout( context ) )
        {
            return spanCount;
        }

        // Pick the span count whose column width is closest to the reference column width.
        int width = recyclerView.getWidth();
        // Counts from spanCount up to spanCount+8 are tried, stopping once the difference grows.
        // Example: width 2000, reference 1000, spanCount 2 gives a target of 500; counts 2, 3, 4
        // and 5 give differences 500, 166, 0 and 100, so the loop stops at 5 and returns 4.
        int targetWidth = LayoutUtils.getReferenceWidth( context ) / spanCount;
        int bestSpanCount = spanCount;
        int bestWidthDiff = Integer.MAX_VALUE;
        int prevWidthDiff = Integer.MAX_VALUE;
        for ( int tries = 0; tries < 9; tries++ )
        {
            int candidateSpanCount = spanCount + tries;
            int currentWidth = width / candidateSpanCount;
            int widthDiff = Math.abs( currentWidth - targetWidth );
            // Ties keep the smaller count found first.
            if ( widthDiff >= bestWidthDiff )
            {
                if ( widthDiff > prevWidthDiff )
                {
                    break;
                }
            }
            else
            {
                bestSpanCount = candidateSpanCount;
                bestWidthDiff = widthDiff;
            }
            prevWidthDiff = widthDiff;
        }
        return bestSpanCount;
    }


    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountUpdater( RecyclerView recyclerView )
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener( this );
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
            }
            // Goes through super so columnCount keeps the caller's count.
            ColumnGridLayoutManager.super.setSpanCount( computeSpanCount( columnCount ) );
        }
    }


    @Override
    public void onAttachedToWindow( RecyclerView view )
    {
        super.onAttachedToWindow( view );
        this.recyclerView = new WeakReference<>( view );
        // Recomputes on attach, since the view and its width are only known from here on.
        super.setSpanCount( computeSpanCount( this.columnCount ) );
    }


    @Override
    public void onDetachedFromWindow( RecyclerView view, RecyclerView.Recycler recycler )
    {
        super.onDetachedFromWindow( view, recycler );
        this.recyclerView = new WeakReference<>( null );
    }


    @Override
    public void setSpanCount( int spanCount )
    {
        super.setSpanCount( spanCount );
        // columnCount follows every value a caller sets; the computed count is set through super,
        // so a later recomputation starts from the caller's count again.
        this.columnCount = spanCount;
    }
}
