package it.calrenex.rep.text.style;

import android.content.Context;
import android.text.TextPaint;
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
}
