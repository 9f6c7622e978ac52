/*
 * Keeps a rolling history of combined download speed and plots it as a smoothed line over a
 * self-scaling grid. Each sample() call refreshes the tracked app list from Jobs, recomputes the
 * public totals, appends one speed value and asks MainActivity to redraw. onDraw reads a locked
 * copy, picks a scale and grid step, then maps values with toX and toY. The scale state is static,
 * so every instance shares it.
 */
package com.drarilia.dda.all;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.drarilia.dda.AppHelper;
import com.drarilia.dda.MainActivity;
import com.drarilia.dda.Pref;
import com.drarilia.dda.R;
import com.drarilia.dda.core.AppStat;
import com.drarilia.dda.core.Jobs;

import java.util.ArrayList;

public class CustomGraph extends View
{
    private ArrayList<Long> values = new ArrayList<Long>();
    private Paint paint = new Paint();
    private int shadowHeight = 4;
    private int textSize = 8;
    private int disabledColor = 0;
    private int accentColor = 0;

    /**
     * Guarded by its own monitor; sample() writes it and onDraw only reads a clone, so drawing
     * never sees a half-updated list.
     */
    private static ArrayList<Long> samples = new ArrayList<Long>();
    private static ArrayList<AppStat> apps = new ArrayList<AppStat>();
    private static int sampleCount = 60;

    public static long totalBytes = 0;
    public static long totalCount = 0;
    public static long activeBytes = 0;

    private static float scaleMax = 16385;
    private static int scaleHold = 0;

    // ##############################################################

    @SuppressWarnings("unchecked")

    private static ArrayList<Long> snapshot() { synchronized(samples) { return (ArrayList<Long>)samples.clone(); } }

    /**
     * Refills the history with sampleCount zeros and restores the scale floor, so the next draw
     * starts flat at the minimum scale.
     */
    public static void reset()
    {
        synchronized(samples)
        {
            samples.clear();
            scaleMax = 16385;
            scaleHold = 0;
            while (samples.size () < sampleCount) samples.add(0, 0L);
        }
    }

    public static void sample()
    {
        for (AppStat app: Jobs.all())
            if (app.isTracked() && apps.indexOf(app) == -1) apps.add(app);

        // remove if not monitoring

        boolean iter = false;
        for (AppStat app: apps) if (app.isTracked()) { iter = true; break; }
        if (!iter) apps.clear();

        // remove if no longer exists

        if (apps.size() != 0) for (AppStat app: (ArrayList<AppStat>)apps.clone())
            if (Jobs.indexOf(app) == -1) apps.remove(app);

        activeBytes = 0;
        totalCount = 0;
        totalBytes = 0;

        for (AppStat app: apps)
        {
            // Only states 0, 2 and 3 with a non-zero totalSize count; speed is added for state 0
            // alone, so activeBytes is zero when no app is in state 0.
            if ((app.state != 0 && app.state != 3 && app.state != 2) || app.totalSize == 0) continue;
            totalBytes += app.downloaded;
            totalCount += app.totalSize;

            if (app.state == 0) activeBytes += app.speed;
        }

        synchronized(samples)
        {
            // Appending, then trimming from the front, keeps exactly sampleCount entries, oldest
            // first.
            samples.add(activeBytes);
            while (samples.size() < sampleCount) samples.add(0, 0L);
            while (samples.size() > sampleCount) samples.remove(0);
        }

        // invalidate graph

        MainActivity.updateGraph();
    }

    // ##############################################################

    public CustomGraph(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        shadowHeight = getResources().getDimensionPixelSize(R.dimen.shadow_height);
        textSize = getResources().getDimensionPixelSize(R.dimen.text_min);
        disabledColor = getResources().getColor((Pref.theme == 0) ? R.color.light_disable : R.color.black_disable);
        accentColor = getResources().getColor((Pref.theme == 0) ? R.color.light_accent : R.color.black_accent);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        values = snapshot();
        if (values.size() == 0) return;

        // Starting at 16385 rather than 0 keeps a minimum scale, so idle or slow traffic does not
        // fill the full height.
        float dataMax = 16385;
        for (Long value: values) if (value > dataMax) dataMax = value;

        // adjust scale immediately

        if (dataMax > scaleMax) { scaleMax = dataMax; scaleHold = 0; } else

        // scale is greater than max,
        // scale has been greater than max for a few count
        // decrease scale

        if (dataMax < scaleMax && scaleHold > 6) { scaleMax = dataMax; scaleHold = 0; }

        // A new peak raises the scale at once, but a drop only shrinks it when the check sees
        // scaleHold above 6, the seventh draw after the last change, so brief dips do not make the
        // grid jump.
        scaleHold ++;

        // initial incremental, double powers

        int step = 1;

        // keep dividing by 2 until view number is accepted

        do
        {
            // Doubles step until the grid line count, ceil(scaleMax / step), is between 4 and 6;
            // the while condition is always true, so only the break ends the loop. Example:
            // scaleMax 16385 gives 9 lines at step 2048 and 5 at step 4096, which is accepted.
            int viewValue = (int)Math.ceil(scaleMax / step);

            // accepted

            if (viewValue >= 4 && viewValue <= 6) break;
        }

        while (((step = step * 2) == step));

        paint.setColor(disabledColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);

        // With step 4096 and scaleMax 16385, lines and labels are drawn at 0, 4096, 8192, 12288
        // and 16384.
        for (int mark = 0; mark < scaleMax; mark += step)
        {
            int lineY = (int)toY(mark, scaleMax);

            // line

            paint.setAntiAlias(false);
            canvas.drawLine(0, lineY, getWidth(), lineY, paint);

            // text

            paint.setAntiAlias(true);
            canvas.drawText(AppHelper.formatSize(mark), getPaddingLeft(), lineY - 2, paint);
        }

        Path path = new Path();
        path.moveTo(toX(0), toY(values.get(0), scaleMax));

        // simulate cubic curve

        for (int index = 0; index < values.size () - 1; index++)
        {
            float x0 = toX(index);
            float y0 = toY(values.get(index), scaleMax);

            float x1 = toX(index + 1);
            float y1 = toY(values.get(clampIndex(index + 1)), scaleMax);

            int pre2Index = index - 1;
            int post2Index = index + 2;

            // At the ends clampIndex repeats the first or last sample as the missing neighbour;
            // each control point then leans along the slope between the segment's outer
            // neighbours, scaled by the small bezierFactor, so the curve stays close to straight
            // lines.
            float pre2X = toX(clampIndex(pre2Index));
            float pre2Y = toY(values.get(clampIndex(pre2Index)), scaleMax);

            float post2X = toX(clampIndex(post2Index));
            float post2Y = toY(values.get(clampIndex(post2Index)), scaleMax);

            // x1 | y1 = target

            float bezierFactor = 0.03f;
            float cX1 = x0 + bezierFactor * (x1 - pre2X);
            float cY1 = y0 + bezierFactor * (y1 - pre2Y);
            float cX2 = x1 - bezierFactor * (post2X - x0);
            float cY2 = y1 - bezierFactor * (post2Y - y0);

            // computed control point location

            path.cubicTo(cX1, cY1, cX2, cY2, x1, y1);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(accentColor);
        paint.setStrokeWidth(4);

        // sample line: actual plot

        paint.setAntiAlias(true);
        paint.setShadowLayer(4, 2, 2, 0x81000000);
        canvas.drawPath(path, paint);
        // Clearing the shadow stops it carrying into the grid lines and labels of the next draw,
        // since the Paint is reused.
        paint.setShadowLayer(0, 0, 0, 0);
    }

    // ##############################################################

    private int clampIndex(int index)
    {
        return index > values.size() - 1 ? values.size() - 1 : index < 0 ? 0 : index;
    }

    private float toY(float y, float scale)
    {
        // Plot height leaves room for labels above and the shadow below. Example: height 200, no
        // padding, textSize 10, shadowHeight 4 gives h 186, so value 0 maps to y 196 and a value
        // equal to scale maps to y 10.
        final float h = getHeight() - getPaddingTop() - getPaddingBottom() - textSize - shadowHeight;
        return (h - (y / scale) * h) + (getPaddingTop() + textSize);
    }

    private float toX(float x)
    {
        final float w = getWidth() - getPaddingLeft() - getPaddingRight();
        // Spreads indices evenly, so index 0 sits at the left padding and the last index at the
        // right padding edge.
        return w * (x / (values.size() - 1)) + getPaddingLeft();
    }
}
