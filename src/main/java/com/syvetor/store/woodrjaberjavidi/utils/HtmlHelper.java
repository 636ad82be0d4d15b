package com.syvetor.store.woodrjaberjavidi.utils;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

public class HtmlHelper {

    /**
     * Html.fromHtml ends paragraphs with line breaks; they are cut off the end.
     */
    public static CharSequence trimTrailingWhitespace(CharSequence source) {
        int end = source.length();
        while (end > 0 && Character.isWhitespace(source.charAt(end - 1))) {
            end--;
        }
        return source.subSequence(0, end);
    }

    /**
     * Replaces the link's span with one that opens its address in a custom tab.
     */
    public static void makeLinkClickable(final Activity activity, SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        strBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                CustomTabsHelper.openUrl(activity, span.getURL());
            }
        }, start, end, flags);
        strBuilder.removeSpan(span);
    }
}
