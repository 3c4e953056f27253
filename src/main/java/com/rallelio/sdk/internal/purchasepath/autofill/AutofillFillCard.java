/*
 * A purchase-path card that shows the user's name and email with accept and decline buttons for
 * autofilling forms. The Builder takes name and email as plain strings, fills each unset label,
 * color and call-to-action with resource defaults, and creates the CallToAction passed to the Card
 * superclass. onCreateView inflates the layout, and onBindView applies texts and colors, shows the
 * name and email rows only when they have content, and routes the two button taps to the Listener.
 */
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

public class AutofillFillCard extends Card {

    public static final String CARD_TYPE_FILL = "fill";

    /**
     * Copied from the Builder. After build all of these Text fields are non-null, because name and
     * email come from the Builder constructor and build supplies defaults for the rest.
     */
    protected Text title;
    protected Text nameSubtitle;
    protected Text name;
    protected Text emailSubtitle;
    protected Text email;
    protected Text acceptButtonLabel;
    protected Text declineButtonLabel;
    protected int primaryColor;

    private Listener listener;

    /**
     * Private, so a card can only come from Builder.build, which sets the CTA and defaults first.
     */
    private AutofillFillCard(Builder builder) {
        super(builder.cta);
        this.title = builder.title;
        this.nameSubtitle = builder.nameSubtitle;
        this.name = builder.name;
        this.emailSubtitle = builder.emailSubtitle;
        this.email = builder.email;
        this.acceptButtonLabel = builder.acceptButtonLabel;
        this.declineButtonLabel = builder.declineButtonLabel;
        this.primaryColor = builder.primaryColor;
        this.listener = builder.listener;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // attachToRoot is false, so the parent only supplies layout params and the caller adds the
        // view itself.
        return LayoutInflater.from(parent.getContext()).inflate(
                R.layout.btn_view_autofill_fillcard,
                parent,
                false
        );
    }

    @Override
    protected void onBindView(final View view) {

        final View headerView = view.findViewById(R.id.view_topbar);
        final TextView titleView = (TextView) view.findViewById(R.id.tv_title_instructions);
        final TextView nameView = (TextView) view.findViewById(R.id.tv_name);
        final TextView nameSubtitleView = (TextView) view.findViewById(R.id.tv_subtitle_name);
        final TextView emailView = (TextView) view.findViewById(R.id.tv_email);
        final TextView emailSubtitleView = (TextView) view.findViewById(R.id.tv_subtitle_email);
        final Button autofillBtn = (Button) view.findViewById(R.id.bt_cta_accept);
        final TextView dismissTv = (TextView) view.findViewById(R.id.tv_cta_decline);

        // apply data to view
        headerView.setBackgroundColor(primaryColor);
        title.applyTo(titleView);
        // The name is trimmed because the caller formats it as "first last", which leaves a lone
        // space when both parts are empty; the email is checked without trimming. An empty row
        // keeps its visibility unchanged.
        if (!name.getCopy().trim().isEmpty()) {
            name.applyTo(nameView);
            nameSubtitle.applyTo(nameSubtitleView);
            nameView.setVisibility(View.VISIBLE);
            nameSubtitleView.setVisibility(View.VISIBLE);
        }
        if (!email.getCopy().isEmpty()) {
            email.applyTo(emailView);
            emailSubtitle.applyTo(emailSubtitleView);
            emailView.setVisibility(View.VISIBLE);
            emailSubtitleView.setVisibility(View.VISIBLE);
        }

        acceptButtonLabel.applyTo(autofillBtn);
        // The accept button shares the header's primary color.
        autofillBtn.setBackgroundColor(primaryColor);
        declineButtonLabel.applyTo(dismissTv);

        // bind actions
        autofillBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAutofillFillAccepted();
            }
        });
        dismissTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAutofillFillDeclined();
            }
        });
    }

    public interface Listener {

        void onAutofillFillAccepted();

        void onAutofillFillDeclined();
    }

    /**
     * Collects card content. Name and email are required by the constructor, and every other
     * setting is optional.
     */
    public static class Builder {
        private Context context;
        private Listener listener;

        private Text title;
        private Text name;
        private Text nameSubtitle;
        private Text email;
        private Text emailSubtitle;
        private Text acceptButtonLabel;
        private Text declineButtonLabel;
        private int primaryColor;
        private Text ctaLabel;
        private CallToAction cta;

        public Builder(Context context,
                       String name,
                       String email,
                       Listener listener) {
            this.context = context;
            this.listener = listener;

            // Name and email values use the light autofill text color.
            int lightTextColor = ContextCompat.getColor(this.context, R.color.btn_autofill_light);

            this.name = new Text(lightTextColor, name);
            this.email = new Text(lightTextColor, email);
        }

        public Builder setTitle(Text title) {
            this.title = title;
            return this;
        }

        public Builder setNameSubtitle(Text nameSubtitle) {
            this.nameSubtitle = nameSubtitle;
            return this;
        }

        public Builder setEmailSubtitle(Text emailSubtitle) {
            this.emailSubtitle = emailSubtitle;
            return this;
        }

        public Builder setAcceptButtonLabel(Text acceptButtonLabel) {
            this.acceptButtonLabel = acceptButtonLabel;
            return this;
        }

        public Builder setDeclineButtonLabel(Text declineButtonLabel) {
            this.declineButtonLabel = declineButtonLabel;
            return this;
        }

        public Builder setPrimaryColor(int color) {
            this.primaryColor = color;
            return this;
        }

        public Builder setCtaLabel(Text ctaLabel) {
            this.ctaLabel = ctaLabel;
            return this;
        }

        /**
         * Fills each unset text from a string resource: title, decline and CTA labels in the dark
         * color, both subtitles in the light color, and the accept label in white.
         */
        public AutofillFillCard build() {

            int lightTextColor = ContextCompat.getColor(this.context, R.color.btn_autofill_light);
            int darkTextColor = ContextCompat.getColor(this.context, R.color.btn_autofill_dark);

            if (title == null) {
                title = new Text(
                        darkTextColor,
                        context.getString(R.string.btn_autofill_card_title)
                );
            }
            if (nameSubtitle == null) {
                nameSubtitle = new Text(
                        lightTextColor,
                        context.getString(R.string.btn_autofill_card_subtitle_name)
                );
            }
            if (emailSubtitle == null) {
                emailSubtitle = new Text(
                        lightTextColor,
                        context.getString(R.string.btn_autofill_card_subtitle_email)
                );
            }
            if (acceptButtonLabel == null) {
                acceptButtonLabel = new Text(
                        ContextCompat.getColor(context, R.color.btn_white),
                        context.getString(R.string.btn_autofill_card_label_accept)
                );
            }
            if (declineButtonLabel == null) {
                declineButtonLabel = new Text(
                        darkTextColor,
                        context.getString(R.string.btn_autofill_card_label_decline)
                );
            }
            if (ctaLabel == null) {
                ctaLabel = new Text(
                        darkTextColor,
                        context.getString(R.string.btn_autofill_card_label_cta)
                );
            }
            // Zero counts as unset, so a color of exactly 0 (fully transparent) is replaced by the
            // default primary color.
            if (primaryColor == 0) {
                primaryColor = ContextCompat.getColor(context, R.color.btn_autofill_primary_default);
            }

            // The CTA takes the autofill icon, the CTA label's text but not its color, and the
            // primary color. It must exist before the card constructor, which passes it to super.
            this.cta = new CallToAction(
                    R.drawable.btn_ic_autofill,
                    ctaLabel.getCopy(),
                    primaryColor
            );

            return new AutofillFillCard(this);
        }
    }
}
