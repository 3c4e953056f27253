package com.helpshift.res;

import flipboard.app.R;

/**
 * Stand-in for the support SDK's string ids (not in the first commit): they point at
 * values/helpshift.xml in src/main/res, which the app's one R holds.
 */
public final class StringResources {
    public static final int hs__review_accepted_message = R.string.hs__review_accepted_message;
    public static final int hs__cr_msg = R.string.hs__cr_msg;
    public static final int hs__review_request_message = R.string.hs__review_request_message;
    public static final int hs__conversation_end_msg = R.string.hs__conversation_end_msg;
    public static final int hs__confirmation_footer_msg = R.string.hs__confirmation_footer_msg;
}
