/*
 * A view that fills its whole canvas with black, dimmed through the paint's alpha rather than the
 * view's own alpha.
 */
package pl.fenvovan.nightmodeforhtc2.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class OverlayView extends View {
    private Paint paint;

    public OverlayView(Context context) {
        super(context);
        initPaint();
    }

    public void initPaint() {
        paint = new Paint();
        paint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
    }

    @Override
    public void setAlpha(float alpha) {
        // Maps 0..1 onto paint alpha 0..255: 0.1 gives 25. invalidate forces onDraw to repaint
        // with the new shade.
        paint.setAlpha((int) (255 * alpha));
        invalidate();
    }
}
