package com.rallelio.sdk.internal.purchasepath;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.rallelio.sdk.R;
import com.rallelio.sdk.internal.ButtonRepository;
import com.rallelio.sdk.internal.purchasepath.autofill.AutofillExtension;
import com.rallelio.sdk.internal.purchasepath.autofill.AutofillModel;
import com.rallelio.sdk.internal.user.UserImpl;
import com.rallelio.sdk.internal.user.UserProfile;
import com.rallelio.sdk.internal.util.ButtonLog;
import com.rallelio.sdk.purchasepath.BrowserInterface;
import com.rallelio.sdk.purchasepath.BrowserPage;
import com.rallelio.sdk.purchasepath.CallToAction;
import com.rallelio.sdk.purchasepath.Card;
import com.rallelio.sdk.purchasepath.CardList;
import com.rallelio.sdk.purchasepath.PurchasePage;
import com.rallelio.sdk.purchasepath.PurchasePathExtension;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the purchase-path SDK's browser (not in the first commit): a full-screen dialog with
 * the shop's page in a WebView, the call to action of a hidden top card, and the card stack
 * (CheckoutCardAdapter). Its extension, the AutofillExtension, is told of each navigation; when the
 * page has submitted a checkout form, the next page loaded is a purchase page. A script run in
 * each page reports the form's fields, known by their HTML autocomplete tokens, through a
 * JavaScript bridge. It answers the autofill cards: fill the form from the user store, or save the
 * entered details to it. Nothing here takes payment or reports a purchase.
 */
public class PurchasePathBrowser implements BrowserInterface,
        CheckoutCardAdapter.CheckoutCardAdapterListener, AutofillExtension.Listener {

    public static final String BRIDGE = "RallelioBridge";

    /** Autofill field names by the autocomplete token of the form's input. */
    private static final String[][] FIELDS = {
            {"given-name", "PersonalDetails.FirstName"},
            {"family-name", "PersonalDetails.LastName"},
            {"email", "ContactDetails.Emails.Email.Address"},
            {"address-line1", "AddressDetails.PostalAddress.AddressLine1"},
            {"address-line2", "AddressDetails.PostalAddress.AddressLine2"},
            {"address-level2", "AddressDetails.PostalAddress.Suburb"},
            {"address-level1", "AddressDetails.PostalAddress.AdministrativeArea"},
            {"postal-code", "AddressDetails.PostalAddress.PostalCode"},
            {"country", "AddressDetails.PostalAddress.Country"},
    };

    /** Reports the form's autofill fields, then their values when the form is submitted. */
    private static final String FORM_SCRIPT = "(function(m){"
            + "var els=document.querySelectorAll('input[autocomplete],select[autocomplete]');"
            + "function collect(v){var r=[];for(var i=0;i<els.length;i++){var t=els[i].getAttribute('autocomplete');"
            + "if(m[t])r.push(v?{param:m[t],value:els[i].value}:{param:m[t],autocomplete:t});}return r;}"
            + "var f=collect(false);if(!f.length||!els[0].form)return;"
            + BRIDGE + ".onFormFields(JSON.stringify({fields:f}));"
            + "els[0].form.addEventListener('submit',function(){"
            + BRIDGE + ".onFormSubmitted(JSON.stringify({fields:collect(true)}));});"
            + "})(%s)";

    /** Sets each input named by its autocomplete token to the given value. */
    private static final String FILL_SCRIPT = "(function(v){for(var t in v){"
            + "var e=document.querySelector('[autocomplete=\"'+t+'\"]');if(e)e.value=v[t];}})(%s)";

    private final ButtonRepository repository;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CheckoutCardAdapter cardAdapter = new CheckoutCardAdapter(this);
    private final AutofillExtension autofill;
    private final List<PurchasePathExtension> extensions;
    private final Dialog dialog;
    private final WebView webView;
    private final TextView ctaView;
    private final RecyclerView cardsView;
    private boolean formSubmitted;

    public PurchasePathBrowser(Context context, ButtonRepository repository) {
        this.repository = repository;
        autofill = new AutofillExtension(context, new AutofillModel.FillCard(null),
                new AutofillModel.SaveCard(null), repository, handler, this);
        extensions = Collections.<PurchasePathExtension>singletonList(autofill);
        cardAdapter.setCheckoutCardAdapterListener(this);

        dialog = new Dialog(context, android.R.style.Theme_Material_Light_NoActionBar);
        dialog.setContentView(R.layout.btn_view_browser);
        webView = (WebView) dialog.findViewById(R.id.btn_browser_web);
        ctaView = (TextView) dialog.findViewById(R.id.btn_browser_cta);
        cardsView = (RecyclerView) dialog.findViewById(R.id.btn_browser_cards);
        cardsView.setLayoutManager(new LinearLayoutManager(context));
        cardsView.setAdapter(cardAdapter);
        ctaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTopCard();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Bridge(), BRIDGE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                for (PurchasePathExtension extension : extensions) {
                    extension.onStartNavigate(PurchasePathBrowser.this);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                boolean purchase = formSubmitted;
                formSubmitted = false;
                for (PurchasePathExtension extension : extensions) {
                    if (purchase) {
                        extension.onPurchaseNavigate(PurchasePathBrowser.this, new PurchasePage(url));
                    } else {
                        extension.onPageNavigate(PurchasePathBrowser.this, new BrowserPage(url));
                    }
                }
                view.evaluateJavascript(String.format(FORM_SCRIPT, fieldsByToken()), null);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                for (PurchasePathExtension extension : extensions) {
                    extension.onClosed();
                }
                webView.destroy();
            }
        });
    }

    public void open(String url) {
        for (PurchasePathExtension extension : extensions) {
            extension.onInitialized(this);
        }
        webView.loadUrl(url);
        dialog.show();
    }

    // region BrowserInterface

    @Nullable
    @Override
    public CardList getCardList() {
        return cardAdapter;
    }

    @Override
    public void hideTopCard() {
        cardsView.setVisibility(View.GONE);
        ctaView.setVisibility(cardAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showTopCard() {
        ctaView.setVisibility(View.GONE);
        cardsView.setVisibility(cardAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    // endregion

    @Override
    public void onTopCardChanged(@Nullable Card newTopCard) {
        if (newTopCard == null) {
            cardsView.setVisibility(View.GONE);
            ctaView.setVisibility(View.GONE);
            return;
        }
        CallToAction cta = newTopCard.getCallToAction();
        ctaView.setText(cta.getText());
        ctaView.setTextColor(cta.getColor());
        ctaView.setCompoundDrawablesWithIntrinsicBounds(cta.getIconRes(), 0, 0, 0);
    }

    // region AutofillExtension.Listener

    @Override
    public void onAutofillFillDisplayed() {
        showTopCard();
    }

    @Override
    public void onAutofillSaveDisplayed() {
        // the extension shows the save card itself
    }

    @Override
    public void onAutofillUpdateDisplayed() {
        // the extension shows the update card itself
    }

    @Override
    public void onAutofillFillAccepted(JSONObject fillFields) {
        JSONObject values = new JSONObject();
        try {
            JSONArray fields = fillFields.getJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                values.putOpt(field.optString("autocomplete"), profileValue(field.optString("param")));
            }
        } catch (JSONException e) {
            ButtonLog.warn("PurchasePathBrowser", "Error parsing fillFields json");
        }
        webView.evaluateJavascript(String.format(FILL_SCRIPT, values), null);
        autofill.hideAutofillCards(cardAdapter, this);
    }

    @Override
    public void onAutofillFillDeclined() {
        autofill.hideAutofillCards(cardAdapter, this);
    }

    @Override
    public void onAutofillSaveAccepted(Map<String, String> saveFields) {
        repository.getUser().savePersonalData(saveFields);
        autofill.hideAutofillCards(cardAdapter, this);
    }

    @Override
    public void onAutofillSaveDeclined() {
        autofill.hideAutofillCards(cardAdapter, this);
    }

    // endregion

    private static JSONObject fieldsByToken() {
        JSONObject map = new JSONObject();
        try {
            for (String[] field : FIELDS) {
                map.put(field[0], field[1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    private String profileValue(String param) {
        UserImpl user = repository.getUser();
        switch (param) {
            case "PersonalDetails.FirstName":
                return user.getFirstName();
            case "PersonalDetails.LastName":
                return user.getLastName();
            case "ContactDetails.Emails.Email.Address":
                return user.getEmail();
        }
        UserProfile profile = user.getProfile();
        if (profile == null) {
            return null;
        }
        switch (param) {
            case "AddressDetails.PostalAddress.AddressLine1":
                return profile.getAddressLineOne();
            case "AddressDetails.PostalAddress.AddressLine2":
                return profile.getAddressLineTwo();
            case "AddressDetails.PostalAddress.Suburb":
                return profile.getCity();
            case "AddressDetails.PostalAddress.AdministrativeArea":
                return profile.getState();
            case "AddressDetails.PostalAddress.PostalCode":
                return profile.getPostalCode();
            case "AddressDetails.PostalAddress.Country":
                return profile.getCountry();
            default:
                return null;
        }
    }

    /** What the page's script calls; it runs on the WebView's own thread. */
    public final class Bridge {

        @JavascriptInterface
        public void onFormFields(final String json) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        autofill.cacheFillFields(new JSONObject(json));
                        autofill.displayAutofillFillCard(PurchasePathBrowser.this);
                    } catch (JSONException e) {
                        ButtonLog.warn("PurchasePathBrowser", "Error parsing form fields json");
                    }
                }
            });
        }

        @JavascriptInterface
        public void onFormSubmitted(final String json) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        autofill.cacheSaveFields(new JSONObject(json));
                        formSubmitted = true;
                    } catch (JSONException e) {
                        ButtonLog.warn("PurchasePathBrowser", "Error parsing submitted form json");
                    }
                }
            });
        }
    }
}
