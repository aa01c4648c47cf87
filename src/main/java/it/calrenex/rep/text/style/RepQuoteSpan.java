package it.calrenex.rep.text.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.QuoteSpan;

import it.calrenex.rep.utils.Utils;

/**
 * The app's quote: a bar in the text colour down the left side, with padding between the bar and
 * the text.
 */
public class RepQuoteSpan implements LeadingMarginSpan {

    private final int stripeWidth;
    private final int gapWidth;

    public RepQuoteSpan(int stripeWidth, int gapWidth) {
        this.stripeWidth = stripeWidth;
        this.gapWidth = gapWidth;
    }

    /**
     * Swaps each QuoteSpan that Html made, a blue bar by default, for a RepQuoteSpan over the same
     * range, with a 3 dp bar and 12 dp of padding.
     */
    public static Spanned replaceQuoteSpans(SpannableStringBuilder s) {
        for (QuoteSpan quoteSpan : s.getSpans(0, s.length(), QuoteSpan.class)) {
            int start = s.getSpanStart(quoteSpan);
            int end = s.getSpanEnd(quoteSpan);
            int flags = s.getSpanFlags(quoteSpan);
            s.removeSpan(quoteSpan);
            s.setSpan(new RepQuoteSpan(Utils.Companion.dpToPx(3), Utils.Companion.dpToPx(12)), start, end, flags);
        }
        return s;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return stripeWidth + gapWidth;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        Paint.Style style = p.getStyle();

        p.setStyle(Paint.Style.FILL);
        c.drawRect(x, top, x + dir * stripeWidth, bottom, p);

        p.setStyle(style);
    }
}
