package com.renvivo.android.apps.authenticator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pie showing the part of the current TOTP step still left.
 */
public class CountdownIndicator extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public double phase;

    public CountdownIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x42, 0x85, 0xF4));
    }

    /**
     * @param phase 1.0 for a whole step left, 0 for none
     */
    public void setPhase(double phase) {
        this.phase = phase;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The arc always ends at 270 degrees, the top of the view, and grows counterclockwise from
        // there. For example, phase 0.25 sweeps 90 degrees, starting at 180.
        float sweep = (float) (360 * phase);
        canvas.drawArc(0, 0, getWidth(), getHeight(), 270 - sweep, sweep, true, paint);
    }
}
