/*
 * Passes the width spec as both specs to onMeasure, so the height gets the same constraint as the
 * width; exactly 120 px wide gives 120 px tall.
 */
package co.syraria.Tung.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

// An ImageButton as tall as it is wide.
public class SquareImageButton extends ImageButton {

    public SquareImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
