package com.helpshift.util;

import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * Stand-in for the support SDK's link utilities (not in the first commit): Linkify's links, but a
 * tap goes to the given listener with the link's URL instead of opening it.
 */
public final class LinkUtils {

    public interface LinkClickListener {
        void onLinkClicked(String url);
    }

    private LinkUtils() {
    }

    public static void addLinks(TextView textView, int mask, LinkClickListener listener) {
        Linkify.addLinks(textView, mask);
        routeLinks(textView, listener);
    }

    public static void addLinks(TextView textView, Pattern pattern, String scheme,
                                Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter,
                                LinkClickListener listener) {
        Linkify.addLinks(textView, pattern, scheme, matchFilter, transformFilter);
        routeLinks(textView, listener);
    }

    /** Replaces each plain URLSpan by one that reports to the listener. */
    private static void routeLinks(TextView textView, LinkClickListener listener) {
        if (!(textView.getText() instanceof Spannable)) {
            return;
        }
        Spannable text = (Spannable) textView.getText();
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            if (span instanceof ListenerSpan) {
                continue;
            }
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            text.setSpan(new ListenerSpan(span.getURL(), listener), start, end, flags);
        }
    }

    private static final class ListenerSpan extends URLSpan {
        private final LinkClickListener listener;

        ListenerSpan(String url, LinkClickListener listener) {
            super(url);
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onLinkClicked(getURL());
            }
        }
    }
}
