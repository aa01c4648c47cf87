/*
 * Draws a run of text with a colored band behind the lower part of its line, then draws the text
 * over it in black. getSize reports the text width rounded to whole pixels. draw measures the same
 * range again, so the band is as wide as the text.
 */
package it.calrenex.rep.text.style;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class PadBackgroundColorSpan extends ReplacementSpan {

    /**
     * Set by the constructor. Used as the band color in draw.
     */
    private int backgroundColor = 0;
    private int textColor = 0;

    public PadBackgroundColorSpan(int backgroundColor) {
        super();

        this.backgroundColor = backgroundColor;
        this.textColor = Color.BLACK;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {

        float textWidth = measureText(paint, text, start, end);

        // Background covers only the lower part of the line
        RectF rect = new RectF(x, top + (bottom - top) / 2.5F, x + textWidth, bottom);
        // The passed-in paint is switched to the band color and then to black. With top 0 and
        // bottom 50, the band runs from 20 to 50, the lower 60% of the line. It is drawn first so
        // the text ends up on top.
        paint.setColor(backgroundColor);
        canvas.drawRect(rect, paint);

        paint.setColor(textColor);
        canvas.drawText(text, start, end, x, y, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        // fm is not changed, so the span keeps the line's own ascent and descent.
        return Math.round(paint.measureText(text, start, end));
    }

    private float measureText(Paint paint, CharSequence text, int start,
                              int end) {
        return paint.measureText(text, start, end);
    }
}
