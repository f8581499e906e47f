/*
 * Passes the width spec as the height spec too, so ViewPager measures both sides against the same
 * constraint and takes the same size for each.
 */
package co.syraria.Tung.UI;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

// A ViewPager as tall as it is wide.
public class SquareViewPager extends ViewPager {

    public SquareViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
