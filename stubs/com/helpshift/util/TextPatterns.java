package com.helpshift.util;

import java.util.regex.Pattern;

/**
 * Stand-in for the support SDK's text patterns (not in the first commit).
 */
public final class TextPatterns {

    /** Links with a scheme other than http(s), such as app links "myapp://orders/12", which
     *  Linkify's web-address pattern leaves out. */
    private static final Pattern LINK = Pattern.compile("\\b(?!https?://)[a-zA-Z][a-zA-Z0-9+.-]*://[^\\s]+");

    private TextPatterns() {
    }

    public static Pattern getLinkPattern() {
        return LINK;
    }
}
