/*
 * Draws a car icon in a fixed 120 by 90 design space stretched to the view's size, using one
 * reused Paint for an oval, body, cab, windows and two wheels.
 */
package app.tracking;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import in.hussique.autotrack.MainActivity;

public final class CarIconView extends View {
    public final Paint paint = new Paint(3);

    public CarIconView(MainActivity activity) {
        super(activity);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Scaling maps design units to pixels; e.g. a 240 by 180 view scales by 2, so a wheel
        // radius of 10 draws as 20 px.
        canvas.scale(getWidth() / 120.0f, getHeight() / 90.0f);
        Paint paint = this.paint;
        paint.setColor(622947325);
        canvas.drawOval(14.0f, 71.0f, 108.0f, 83.0f, paint);
        paint.setColor(-15244323);
        canvas.drawRoundRect(20.0f, 15.0f, 87.0f, 65.0f, 10.0f, 10.0f, paint);
        canvas.drawRoundRect(72.0f, 29.0f, 105.0f, 65.0f, 8.0f, 8.0f, paint);
        paint.setColor(-1379585);
        canvas.drawRect(30.0f, 24.0f, 48.0f, 48.0f, paint);
        canvas.drawRect(55.0f, 24.0f, 72.0f, 48.0f, paint);
        canvas.drawRect(81.0f, 34.0f, 95.0f, 46.0f, paint);
        paint.setColor(-16242338);
        canvas.drawCircle(37.0f, 65.0f, 10.0f, paint);
        canvas.drawCircle(88.0f, 65.0f, 10.0f, paint);
        canvas.restore();
    }
}
