package com.rallelio.sdk.internal.purchasepath.autofill;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rallelio.sdk.R;
import com.rallelio.sdk.internal.models.Text;
import com.rallelio.sdk.purchasepath.CallToAction;
import com.rallelio.sdk.purchasepath.Card;

/**
 * Stand-in for the purchase-path SDK's autofill save card (not in the first commit): offers to
 * save (or, for a user with saved details, update) the name, email and shipping address just
 * entered, and reports the choice to its Listener. Built like AutofillFillCard.
 */
public class AutofillSaveCard extends Card {

    public interface Listener {
        void onAutofillSaveAccepted();

        void onAutofillSaveDeclined();
    }

    private final Builder b;

    private AutofillSaveCard(Builder builder) {
        super(builder.cta);
        this.b = builder;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.btn_view_autofill_savecard, parent, false);
    }

    @Override
    protected void onBindView(View view) {
        view.findViewById(R.id.view_topbar).setBackgroundColor(b.primaryColor);
        b.title.applyTo((TextView) view.findViewById(R.id.tv_title_instructions));
        b.subtitle.applyTo((TextView) view.findViewById(R.id.tv_subtitle));
        b.nameSubtitle.applyTo((TextView) view.findViewById(R.id.tv_subtitle_name));
        b.name.applyTo((TextView) view.findViewById(R.id.tv_name));
        b.emailSubtitle.applyTo((TextView) view.findViewById(R.id.tv_subtitle_email));
        b.email.applyTo((TextView) view.findViewById(R.id.tv_email));
        b.addressSubtitle.applyTo((TextView) view.findViewById(R.id.tv_subtitle_address));
        b.address.applyTo((TextView) view.findViewById(R.id.tv_address));
        Button save = (Button) view.findViewById(R.id.bt_cta_accept);
        b.saveLabel.applyTo(save);
        save.setBackgroundColor(b.primaryColor);
        TextView decline = (TextView) view.findViewById(R.id.tv_cta_decline);
        b.declineLabel.applyTo(decline);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b.listener.onAutofillSaveAccepted();
            }
        });
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b.listener.onAutofillSaveDeclined();
            }
        });
    }

    public static class Builder {
        private final Context context;
        private final boolean isExistingUser;
        private final Listener listener;
        private int primaryColor;
        private Text title, subtitle, nameSubtitle, name, emailSubtitle, email, addressSubtitle, address;
        private Text ctaLabel, saveLabel, declineLabel;
        private CallToAction cta;

        public Builder(Context context, boolean isExistingUser, Listener listener) {
            this.context = context;
            this.isExistingUser = isExistingUser;
            this.listener = listener;
        }

        public Builder setPrimaryColor(int color) { primaryColor = color; return this; }
        public Builder setDisplayTitle(Text text) { title = text; return this; }
        public Builder setDisplaySubTitle(Text text) { subtitle = text; return this; }
        public Builder setNameSubtitle(Text text) { nameSubtitle = text; return this; }
        public Builder setName(Text text) { name = text; return this; }
        public Builder setEmailSubtitle(Text text) { emailSubtitle = text; return this; }
        public Builder setEmail(Text text) { email = text; return this; }
        public Builder setShippingAddressSubtitle(Text text) { addressSubtitle = text; return this; }
        public Builder setShippingAddress(Text text) { address = text; return this; }
        public Builder setCtaLabel(Text text) { ctaLabel = text; return this; }
        public Builder setSaveButtonLabel(Text text) { saveLabel = text; return this; }
        public Builder setDeclineButtonLabel(Text text) { declineLabel = text; return this; }

        /** Labels left unset come from the string resources, as in AutofillFillCard. */
        public AutofillSaveCard build() {
            int light = ContextCompat.getColor(context, R.color.btn_autofill_light);
            int dark = ContextCompat.getColor(context, R.color.btn_autofill_dark);
            title = orDefault(title, dark, isExistingUser ? R.string.btn_autofill_update_title : R.string.btn_autofill_save_title);
            subtitle = orDefault(subtitle, light, isExistingUser ? R.string.btn_autofill_update_subtitle : R.string.btn_autofill_save_subtitle);
            nameSubtitle = orDefault(nameSubtitle, light, R.string.btn_autofill_card_subtitle_name);
            emailSubtitle = orDefault(emailSubtitle, light, R.string.btn_autofill_card_subtitle_email);
            addressSubtitle = orDefault(addressSubtitle, light, R.string.btn_autofill_card_subtitle_address);
            saveLabel = orDefault(saveLabel, ContextCompat.getColor(context, R.color.btn_white),
                    isExistingUser ? R.string.btn_autofill_update_label_accept : R.string.btn_autofill_save_label_accept);
            declineLabel = orDefault(declineLabel, dark, R.string.btn_autofill_card_label_decline);
            ctaLabel = orDefault(ctaLabel, dark, R.string.btn_autofill_save_label_cta);
            if (primaryColor == 0) {
                primaryColor = ContextCompat.getColor(context, R.color.btn_autofill_primary_default);
            }
            cta = new CallToAction(R.drawable.btn_ic_autofill, ctaLabel.getCopy(), primaryColor);
            return new AutofillSaveCard(this);
        }

        private Text orDefault(Text text, int color, int stringRes) {
            return text != null ? text : new Text(color, context.getString(stringRes));
        }
    }
}
