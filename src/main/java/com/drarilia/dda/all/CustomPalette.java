/*
 * Paints a saturation/value field for the hue held in hsv: a top-to-bottom white-to-black gradient
 * multiplied with a left-to-right white-to-hue gradient, so the top-right corner shows the pure
 * hue and the bottom row is black. setHue changes the hue and triggers a redraw.
 */
package com.drarilia.dda.all;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class CustomPalette extends View
{
    private Paint paint;
    private Shader shader;

    final float[] hsv = {1.0F, 1.0F, 1.0F};

    // ##############################################################

    public CustomPalette(Context context) { this(context, null); }
    public CustomPalette(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public CustomPalette(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (paint == null)
        {
            paint = new Paint();
            // Built once, on the first draw, from the height measured at that time; only the
            // horizontal gradient is rebuilt on each draw.
            shader = new LinearGradient(0, 0, 0, getMeasuredHeight(), 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
        }

        int rgb = Color.HSVToColor(hsv);
        Shader shader0 = new LinearGradient(0, 0, getMeasuredWidth(), 0, 0xFFFFFFFF, rgb, Shader.TileMode.CLAMP);
        Shader shader1 = new ComposeShader(shader, shader0, PorterDuff.Mode.MULTIPLY);

        paint.setShader(shader1);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
    }

    public final void setHue(float hue)
    {
        // Hue is in degrees, as Color.HSVToColor expects; saturation and value stay 1.
        hsv[0] = hue;
        invalidate();
    }
}
