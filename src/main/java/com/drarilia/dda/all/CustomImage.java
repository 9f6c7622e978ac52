package com.drarilia.dda.all;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImage extends ImageView
{
    /**
     * One failed draw stops this CustomImage drawing until it gets a new bitmap.
     */
    private boolean drawFailed = false; // reset on set image

    public CustomImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (!drawFailed)
        {
            try
            {
                super.onDraw(canvas);
            }
            catch (Throwable t)
            {
                // Any Throwable is swallowed, out-of-memory included. The view stays blank instead
                // of crashing.
                drawFailed = true;
            }
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        // reset

        drawFailed = false;
        super.setImageBitmap(bm);
    }
}
