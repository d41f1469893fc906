// Stand-in for the colour picker library com.flask.colorpicker, which no registry here serves.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: hue around the centre, saturation outwards, each in steps that the density
 * gives. The ring around the wheel shows the selected colour.
 */
public class ColorPickerView extends View {

    /**
     * This stub defines CIRCLE only; the library's enum also has FLOWER.
     */
    public enum WHEEL_TYPE {
        CIRCLE
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int density = 10;
    private int selectedColor;
    private OnColorSelectedListener listener;

    public ColorPickerView(Context context) {
        super(context);
    }

    public void setDensity(int density) {
        this.density = density;
        invalidate();
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    private float wheelRadius() {
        return Math.min(getWidth(), getHeight()) * 0.4f;
    }

    private int colorOf(int hueStep, int saturationStep) {
        return Color.HSVToColor(new float[]{hueStep * 360f / (2 * density),
                (float) saturationStep / Math.max(1, density - 1), 1});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = wheelRadius();
        paint.setColor(selectedColor);
        canvas.drawCircle(cx, cy, radius * 1.2f, paint);
        // outer rings first, so that each inner ring covers the middle of the one before
        for (int ring = density - 1; ring >= 0; ring--) {
            float r = radius * (ring + 1) / density;
            for (int hue = 0; hue < 2 * density; hue++) {
                paint.setColor(colorOf(hue, ring));
                canvas.drawArc(cx - r, cy - r, cx + r, cy + r, hue * 180f / density, 180f / density, true, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        double distance = Math.hypot(dx, dy);
        if (distance >= wheelRadius()) return true;

        double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
        selectedColor = colorOf((int) (angle * density / 180), (int) (distance / wheelRadius() * density));
        if (listener != null) listener.onColorSelected(selectedColor);
        invalidate();
        return true;
    }
}
