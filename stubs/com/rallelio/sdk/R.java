package com.rallelio.sdk;

/**
 * Stand-in for the purchase-path SDK's own R (not in the first commit): each member points at the
 * resource in src/main/res (layout/rallelio_*.xml, drawable/rallelio_*.xml, values/rallelio.xml)
 * that the app's one R, flipboard.app.R, holds.
 */
public final class R {

    public static final class layout {
        public static final int btn_view_card = flipboard.app.R.layout.rallelio_view_card;
        public static final int btn_view_autofill_fillcard = flipboard.app.R.layout.rallelio_view_autofill_fillcard;
        public static final int btn_view_autofill_savecard = flipboard.app.R.layout.rallelio_view_autofill_savecard;
        public static final int btn_view_browser = flipboard.app.R.layout.rallelio_view_browser;
    }

    public static final class id {
        public static final int btn_browser_web = flipboard.app.R.id.rallelio_browser_web;
        public static final int btn_browser_cta = flipboard.app.R.id.rallelio_browser_cta;
        public static final int btn_browser_cards = flipboard.app.R.id.rallelio_browser_cards;
        public static final int view_topbar = flipboard.app.R.id.view_topbar;
        public static final int tv_title_instructions = flipboard.app.R.id.tv_title_instructions;
        public static final int tv_subtitle = flipboard.app.R.id.tv_subtitle;
        public static final int tv_name = flipboard.app.R.id.tv_name;
        public static final int tv_subtitle_name = flipboard.app.R.id.tv_subtitle_name;
        public static final int tv_email = flipboard.app.R.id.tv_email;
        public static final int tv_subtitle_email = flipboard.app.R.id.tv_subtitle_email;
        public static final int tv_address = flipboard.app.R.id.tv_address;
        public static final int tv_subtitle_address = flipboard.app.R.id.tv_subtitle_address;
        public static final int bt_cta_accept = flipboard.app.R.id.bt_cta_accept;
        public static final int tv_cta_decline = flipboard.app.R.id.tv_cta_decline;
    }

    public static final class color {
        public static final int btn_black = flipboard.app.R.color.rallelio_black;
        public static final int btn_white = flipboard.app.R.color.rallelio_white;
        public static final int btn_autofill_light = flipboard.app.R.color.rallelio_autofill_light;
        public static final int btn_autofill_dark = flipboard.app.R.color.rallelio_autofill_dark;
        public static final int btn_autofill_primary_default = flipboard.app.R.color.rallelio_autofill_primary_default;
    }

    public static final class string {
        public static final int btn_autofill_card_title = flipboard.app.R.string.rallelio_autofill_card_title;
        public static final int btn_autofill_card_subtitle_name = flipboard.app.R.string.rallelio_autofill_card_subtitle_name;
        public static final int btn_autofill_card_subtitle_email = flipboard.app.R.string.rallelio_autofill_card_subtitle_email;
        public static final int btn_autofill_card_subtitle_address = flipboard.app.R.string.rallelio_autofill_card_subtitle_address;
        public static final int btn_autofill_card_label_accept = flipboard.app.R.string.rallelio_autofill_card_label_accept;
        public static final int btn_autofill_card_label_decline = flipboard.app.R.string.rallelio_autofill_card_label_decline;
        public static final int btn_autofill_card_label_cta = flipboard.app.R.string.rallelio_autofill_card_label_cta;
        public static final int btn_autofill_save_title = flipboard.app.R.string.rallelio_autofill_save_title;
        public static final int btn_autofill_save_subtitle = flipboard.app.R.string.rallelio_autofill_save_subtitle;
        public static final int btn_autofill_save_label_accept = flipboard.app.R.string.rallelio_autofill_save_label_accept;
        public static final int btn_autofill_update_title = flipboard.app.R.string.rallelio_autofill_update_title;
        public static final int btn_autofill_update_subtitle = flipboard.app.R.string.rallelio_autofill_update_subtitle;
        public static final int btn_autofill_update_label_accept = flipboard.app.R.string.rallelio_autofill_update_label_accept;
        public static final int btn_autofill_save_label_cta = flipboard.app.R.string.rallelio_autofill_save_label_cta;
    }

    public static final class drawable {
        public static final int btn_ic_autofill = flipboard.app.R.drawable.rallelio_ic_autofill;
    }
}
