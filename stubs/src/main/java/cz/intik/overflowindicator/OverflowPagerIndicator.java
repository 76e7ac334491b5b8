// Stand-in for the outside library class cz.intik.overflowindicator.OverflowPagerIndicator
// (not served here): a row of dots, one per RecyclerView item, the selected one opaque.
package cz.intik.overflowindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a centered row of grey dots, one per attached adapter item, the selected one opaque;
 * attaching or selecting a page redraws it.
 */
public class OverflowPagerIndicator extends View {
    private RecyclerView recyclerView;
    private int selected = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OverflowPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF808080);
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        invalidate();
    }

    public void onPageSelected(int position) {
        selected = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (recyclerView == null || recyclerView.getAdapter() == null) return;
        int count = recyclerView.getAdapter().getItemCount();
        float r = getHeight() / 4f;
        float step = r * 3;
        float start = (getWidth() - step * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setAlpha(i == selected ? 255 : 90);
            canvas.drawCircle(start + i * step, getHeight() / 2f, r, paint);
        }
    }
}
