package com.rallelio.sdk.internal.purchasepath.autofill;

import com.rallelio.sdk.internal.models.Text;

/**
 * Stand-in for the purchase-path SDK's autofill card settings (not in the first commit). The SDK's
 * server may set the cards' colour and copy; with none given (null), each card uses its own
 * colour and string resources.
 */
public final class AutofillModel {

    private AutofillModel() {
    }

    public static class FillCard {
        private final String primaryColor;

        public FillCard(String primaryColor) {
            this.primaryColor = primaryColor;
        }

        public String getPrimaryColor() { return primaryColor; }
        public Text getTitleText() { return null; }
        public Text getNameLabelText() { return null; }
        public Text getEmailLabelText() { return null; }
        public Text getCardCtaText() { return null; }
        public Text getPrimaryActionText() { return null; }
        public Text getSecondaryActionText() { return null; }
    }

    public static class SaveCard {
        private final String primaryColor;

        public SaveCard(String primaryColor) {
            this.primaryColor = primaryColor;
        }

        public String getPrimaryColor() { return primaryColor; }
        public Text getTitleText() { return null; }
        public Text getSubtitleText() { return null; }
        public Text getPrimaryActionText() { return null; }
        public Text getSecondaryActionText() { return null; }
        public Text getUpdateTitleText() { return null; }
        public Text getUpdateSubtitleText() { return null; }
        public Text getUpdatePrimaryActionText() { return null; }
        public Text getUpdateSecondaryActionText() { return null; }
        public Text getNameLabelText() { return null; }
        public Text getEmailLabelText() { return null; }
        public Text getAddressLabelText() { return null; }
        public Text getCardCtaText() { return null; }
    }
}
