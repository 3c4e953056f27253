package com.helpshift.res;

import flipboard.app.R;

/**
 * Stand-in for the support SDK's layout ids (not in the first commit): they point at the
 * layout/hs__*.xml files in src/main/res, which the app's one R holds.
 */
public final class LayoutResources {
    public static final int hs__msg_agent_typing = R.layout.hs__msg_agent_typing;
    public static final int hs__msg_txt_admin = R.layout.hs__msg_txt_admin;
    public static final int hs__msg_txt_user = R.layout.hs__msg_txt_user;
    public static final int hs__msg_screenshot = R.layout.hs__msg_screenshot;
    public static final int hs__msg_request_attachment = R.layout.hs__msg_request_attachment;
    public static final int hs__msg_review_accepted = R.layout.hs__msg_review_accepted;
    public static final int hs__msg_review_request = R.layout.hs__msg_review_request;
    public static final int hs__msg_attachment_generic = R.layout.hs__msg_attachment_generic;
    public static final int hs__msg_attachment_image = R.layout.hs__msg_attachment_image;
    public static final int hs__messages_list_footer = R.layout.hs__messages_list_footer;
}
