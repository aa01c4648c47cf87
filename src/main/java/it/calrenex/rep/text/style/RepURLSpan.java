package it.calrenex.rep.text.style;

import android.content.Context;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;
import android.text.style.URLSpan;
import android.view.View;

import it.calrenex.rep.utils.ContentResolverUtils;

public class RepURLSpan extends URLSpan {

    private int linkColor = -1;


    public RepURLSpan(String url, int linkColor) {
        super(url);
        this.linkColor = linkColor;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
        // -1 is the "no custom color" sentinel. It equals opaque white, so that exact color cannot
        // be used as a link color.
        if (this.linkColor != -1) {
            // Subtracting 0x1000000 lowers the alpha byte by one. For example, 0xFF336699 becomes
            // 0xFE336699.
            ds.setColor(this.linkColor - 0x1000000);
        }
    }

    @Override
    public void onClick(View widget) {
        String url = getURL();
        Context context = widget.getContext();
        // Clicks go through resolveContentUrl instead of URLSpan's default browser intent.
        ContentResolverUtils.Companion.resolveContentUrl(context, null, url);
    }

    /**
     * Keeps every line that holds a link at the text view's line height, so a link set in another
     * font doesn't make its lines taller or shorter than the others. The text is changed in place
     * and returned.
     */
    public static SpannableStringBuilder fixLineHeightsInURLSpans(Context context, SpannableStringBuilder text, final int lineHeight) {
        for (URLSpan urlSpan : text.getSpans(0, text.length(), URLSpan.class)) {
            text.setSpan(new LineHeightSpan() {
                @Override
                public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeightNow, Paint.FontMetricsInt fm) {
                    int height = fm.descent - fm.ascent;
                    if (height <= 0) {
                        return;
                    }
                    // The descent is scaled with the line, and the ascent takes the rest.
                    fm.descent = Math.round(fm.descent * (float) lineHeight / height);
                    fm.ascent = fm.descent - lineHeight;
                }
            }, text.getSpanStart(urlSpan), text.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
