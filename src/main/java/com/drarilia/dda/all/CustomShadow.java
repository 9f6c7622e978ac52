/*
 * A LinearLayout that paints shadow images over its edges after its children are drawn. The
 * constructor reads, for each of the four sides, a show flag and an image resource from the
 * CustomShadow styleable attributes. dispatchDraw decodes each enabled side's image and stretches
 * it into a strip along that edge, computed by edgeRect. After the first failure it only draws
 * children.
 */
package com.drarilia.dda.all;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.drarilia.dda.R;

public class CustomShadow extends LinearLayout
{
    private int rightImageId;
    private int leftImageId;
    private int topImageId;
    private int bottomImageId;

    private boolean showRight;
    private boolean showLeft;
    private boolean showTop;
    private boolean showBottom;

    private boolean drawFailed = false;

    // ##############################################################

    public CustomShadow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The indices pair up as show flag then image: 0/1 left, 2/3 right, 4/5 top, 6/7 bottom;
        // an unset image defaults to -1.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomShadow);

        rightImageId = a.getResourceId(3, -1);
        leftImageId = a.getResourceId(1, -1);
        topImageId = a.getResourceId(5, -1);
        bottomImageId = a.getResourceId(7, -1);

        showRight = a.getBoolean(2, false);
        showLeft = a.getBoolean(0, false);
        showTop = a.getBoolean(4, false);
        showBottom = a.getBoolean(6, false);
        a.recycle();

        drawFailed = false;
    }

    @Override
    protected void dispatchDraw (Canvas canvas)
    {
        if (!drawFailed)
        {
            try
            {
                // Children are drawn first so the shadows lie on top of them; sides are drawn
                // right, left, top, bottom, so later ones cover earlier ones where they meet at
                // corners.
                super.dispatchDraw(canvas);

                if (showRight)
                {
                    // Bitmaps are decoded on every draw. Any Throwable here, such as a missing
                    // image for an enabled side, disables this layout's shadows; its children are
                    // still drawn.
                    Bitmap image = loadBitmap(rightImageId);
                    canvas.drawBitmap(image, null, edgeRect(2, canvas, image), null);
                }

                if (showLeft)
                {
                    Bitmap image = loadBitmap(leftImageId);
                    canvas.drawBitmap(image, null, edgeRect(0, canvas, image), null);
                }

                if (showTop)
                {
                    Bitmap image = loadBitmap(topImageId);
                    canvas.drawBitmap(image, null, edgeRect(1, canvas, image), null);
                }

                if (showBottom)
                {
                    Bitmap image = loadBitmap(bottomImageId);
                    canvas.drawBitmap(image, null, edgeRect(3, canvas, image), null);
                }
            }
            catch (Throwable t)
            {
                drawFailed = true;
            }
        }
        else
        {
            // Once drawFailed is set nothing in this class clears it, so from then on only
            // children are drawn.
            super.dispatchDraw(canvas);
        }
    }

    // ##############################################################

    private Bitmap loadBitmap(int resID)
    {
        return BitmapFactory.decodeResource(getContext().getResources(), resID);
    }

    private static Rect edgeRect(int edge, Canvas canvas, Bitmap image)
    {
        // Edge codes: 0 left, 1 top, 2 right, 3 bottom. Each strip spans the full canvas along its
        // edge and the bitmap's width or height across it; for example, a 6-pixel-wide right image
        // on a 300-wide canvas fills x 294 to 300.
        switch (edge)
        {
            case 0:
                return new Rect(0, 0, image.getWidth(), canvas.getHeight());
            case 1:
                return new Rect(0, 0, canvas.getWidth(), image.getHeight());
            case 2:
                return new Rect(canvas.getWidth() - image.getWidth(), 0, canvas.getWidth(), canvas.getHeight());
            case 3:
                return new Rect(0, canvas.getHeight() - image.getHeight(), canvas.getWidth(), canvas.getHeight());
            default:
                return null;
        }
    }
}
