package com.helpshift.res;

import flipboard.app.R;

/**
 * Stand-in for the support SDK's view ids (not in the first commit): they point at the ids of the
 * layout/hs__*.xml files in src/main/res (named hs__* there), which the app's one R holds.
 */
public final class IdResources {
    public static final int agent_typing_container = R.id.hs__agent_typing_container;
    public static final int admin_message = R.id.hs__admin_message;
    public static final int admin_message_container = R.id.hs__admin_message_container;
    public static final int admin_message_text = R.id.hs__admin_message_text;
    public static final int admin_date_text = R.id.hs__admin_date_text;
    public static final int user_message_container = R.id.hs__user_message_container;
    public static final int user_message_text = R.id.hs__user_message_text;
    public static final int user_date_text = R.id.hs__user_date_text;
    public static final int user_attachment_imageview = R.id.hs__user_attachment_imageview;
    public static final int request_attachment_button = R.id.hs__request_attachment_button;
    public static final int review_accepted_message = R.id.hs__review_accepted_message;
    public static final int review_accepted_date = R.id.hs__review_accepted_date;
    public static final int review_accepted_message_container = R.id.hs__review_accepted_message_container;
    public static final int review_request_message = R.id.hs__review_request_message;
    public static final int review_request_button = R.id.hs__review_request_button;
    public static final int review_request_date = R.id.hs__review_request_date;
    public static final int review_request_message_container = R.id.hs__review_request_message_container;
    public static final int attachment_file_name = R.id.hs__attachment_file_name;
    public static final int attachment_file_size = R.id.hs__attachment_file_size;
    public static final int attachment_icon = R.id.hs__attachment_icon;
    public static final int attachment_date = R.id.hs__attachment_date;
    public static final int download_button_ring = R.id.hs__download_button_ring;
    public static final int download_icon = R.id.hs__download_icon;
    public static final int progress = R.id.hs__progress;
    public static final int admin_attachment_imageview = R.id.hs__admin_attachment_imageview;
    public static final int download_button = R.id.hs__download_button;
    public static final int download_progressbar_container = R.id.hs__download_progressbar_container;
    public static final int download_attachment_progressbar = R.id.hs__download_attachment_progressbar;
    public static final int date = R.id.hs__date;
    public static final int footer_message = R.id.hs__footer_message;
    public static final int hs__new_conversation = R.id.hs__new_conversation;
    public static final int hs__new_conversation_btn = R.id.hs__new_conversation_btn;
    public static final int csat_view_layout = R.id.hs__csat_view_layout;
    public static final int issue_archival_message_view_stub = R.id.hs__issue_archival_message_view_stub;
}
