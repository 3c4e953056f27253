/*
 * Hooks into the purchase-path browser to show two prompt cards: one offering to fill forms from
 * the stored user's name and email, and one offering to save or update profile data posted during
 * checkout. Callers feed JSON through cacheFillFields and cacheSaveFields. onPurchaseNavigate
 * compares the cached save fields with the stored profile and shows the save card only when they
 * differ. Card taps come back through the two card Listener interfaces and are forwarded, with the
 * cached data, to the outer Listener. Card inserts and removals run on the shared Handler, and
 * each new navigation hides any autofill card still shown.
 */
package com.rallelio.sdk.internal.purchasepath.autofill;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import com.rallelio.sdk.R;
import com.rallelio.sdk.internal.ButtonRepository;
import com.rallelio.sdk.internal.models.Text;
import com.rallelio.sdk.internal.user.UserImpl;
import com.rallelio.sdk.internal.user.UserProfile;
import com.rallelio.sdk.internal.util.ButtonLog;
import com.rallelio.sdk.internal.util.ButtonUtil;
import com.rallelio.sdk.purchasepath.BrowserInterface;
import com.rallelio.sdk.purchasepath.BrowserPage;
import com.rallelio.sdk.purchasepath.CardList;
import com.rallelio.sdk.purchasepath.ProductPage;
import com.rallelio.sdk.purchasepath.PurchasePage;
import com.rallelio.sdk.purchasepath.PurchasePathExtension;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutofillExtension implements
        AutofillFillCard.Listener, AutofillSaveCard.Listener,
        PurchasePathExtension {

    /**
     * Keys used to look up, de-duplicate and remove the two autofill cards in the browser's
     * CardList.
     */
    static final String AUTOFILL_CARD_KEY = "btn_autofill_card_key";
    static final String AUTOFILL_SAVE_CARD_KEY = "btn_autofill_save_card_key";

    private static final String TAG = "AutofillExtension";

    private final Context context;
    private final ButtonRepository buttonRepository;
    private final Listener listener;
    private final Handler handler;
    private final AutofillModel.FillCard autofillFillCardModel;
    private final AutofillModel.SaveCard autofillSaveCardModel;
    /**
     * Profile values keyed by dotted param names such as PersonalDetails.FirstName.
     * cacheSaveFields fills this map, and it is cleared once the save card is accepted or
     * declined, so a non-empty map means a save prompt is pending.
     */
    private Map<String, String> saveFieldsMap = new HashMap<>();
    /**
     * Last JSON given to cacheFillFields, passed as is to the listener when the fill card is
     * accepted; null until the first call.
     */
    private JSONObject fillFields;

    public AutofillExtension(Context context,
                             AutofillModel.FillCard autofillFillCardModel,
                             AutofillModel.SaveCard autofillSaveCardModel,
                             ButtonRepository buttonRepository,
                             Handler handler,
                             Listener listener) {
        this.context = context;
        this.autofillFillCardModel = autofillFillCardModel;
        this.autofillSaveCardModel = autofillSaveCardModel;
        this.buttonRepository = buttonRepository;
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void onInitialized(BrowserInterface browser) {
        // noop
    }

    @Override
    public void onStartNavigate(BrowserInterface browser) {
        // With no card list there is nothing to hide.
        CardList cardList = browser.getCardList();
        if (cardList == null) {
            return;
        }
        hideAutofillCards(cardList, browser);
    }

    @Override
    public void onPageNavigate(BrowserInterface browser, BrowserPage browserPage) {
        // noop
    }

    @Override
    public void onPurchaseNavigate(BrowserInterface browser, PurchasePage purchasePage) {
        // check if a valid autofill action was called
        if (saveFieldsMap.isEmpty()) {
            return;
        }

        // check if a different profile field has been posted
        if (isAutofillProfileDataDifferent()) {
            displayAutofillSaveCard(browser);
        }
    }

    @Override
    public void onProductNavigate(BrowserInterface browser, ProductPage productPage) {
        // noop
    }

    @Override
    public void onClosed() {
        // noop
    }

    @Override
    public void onAutofillSaveAccepted() {
        listener.onAutofillSaveAccepted(saveFieldsMap);
        // The same map object is handed to the listener and then emptied, so a listener that keeps
        // the reference will see it cleared. After this, onPurchaseNavigate returns early until
        // cacheSaveFields runs again.
        saveFieldsMap.clear();
    }

    @Override
    public void onAutofillSaveDeclined() {
        listener.onAutofillSaveDeclined();
        saveFieldsMap.clear();
    }

    @Override
    public void onAutofillFillAccepted() {
        // fillFields is not reset here, so a later accept sends the same JSON again.
        listener.onAutofillFillAccepted(fillFields);
    }

    @Override
    public void onAutofillFillDeclined() {
        listener.onAutofillFillDeclined();
    }

    /**
     * For each autofill card present, hides the top card and removes the card from the list 300 ms
     * later, leaving time for the hide before it leaves the list. If both cards are present,
     * hideTopCard is called twice.
     */
    public void hideAutofillCards(final CardList cardList, BrowserInterface browser) {
        if (cardList.getCard(AUTOFILL_CARD_KEY) != null) {
            browser.hideTopCard();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cardList.removeCard(AUTOFILL_CARD_KEY);
                }
            }, 300);
        }

        if (cardList.getCard(AUTOFILL_SAVE_CARD_KEY) != null) {
            browser.hideTopCard();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cardList.removeCard(AUTOFILL_SAVE_CARD_KEY);
                }
            }, 300);
        }
    }

    /**
     * Puts each {param, value} object of the "fields" array into saveFieldsMap. A missing param or
     * value becomes an empty string through optString, and a repeated param keeps its last value;
     * entries from earlier calls stay until the map is cleared.
     */
    public void cacheSaveFields(JSONObject jsonObject) {
        try {
            JSONArray fields = jsonObject.getJSONArray("fields");

            for (int i = 0; i < fields.length(); i++) {
                JSONObject fieldsJSONObject = fields.getJSONObject(i);

                String param = fieldsJSONObject.optString("param");
                String value = fieldsJSONObject.optString("value");

                saveFieldsMap.put(param, value);
            }
        } catch (JSONException ex) {
            ButtonLog.warn(TAG, "Error parsing saveFields json");
        }
    }

    public void cacheFillFields(JSONObject jsonObject) {
        fillFields = jsonObject;
    }

    /**
     * Shows the fill card only when a card list exists, no fill card is already in it, and the
     * user has at least one of first name, last name or email.
     */
    public void displayAutofillFillCard(BrowserInterface browser) {
        final CardList cardList = browser.getCardList();
        if (cardList == null || cardList.getCard(AUTOFILL_CARD_KEY) != null) {
            return;
        }

        final UserImpl user = buttonRepository.getUser();

        // check if user is able to populate app autofill
        String userFirstName = user.getFirstName() != null ? user.getFirstName() : "";
        String userLastName = user.getLastName() != null ? user.getLastName() : "";
        String userEmail = user.getEmail() != null ? user.getEmail() : "";

        // The name is passed as "first last". With only an email known it becomes a single space,
        // which AutofillFillCard trims in order to hide the name row.
        if (!(userFirstName.isEmpty() && userLastName.isEmpty() && userEmail.isEmpty())) {
            final AutofillFillCard card = new AutofillFillCard.Builder(this.context,
                    String.format("%s %s", userFirstName, userLastName),
                    userEmail,
                    AutofillExtension.this
            ).setPrimaryColor(ButtonUtil.safeColorValue(this.autofillFillCardModel.getPrimaryColor()))
                    .setTitle(this.autofillFillCardModel.getTitleText())
                    .setNameSubtitle(this.autofillFillCardModel.getNameLabelText())
                    .setEmailSubtitle(this.autofillFillCardModel.getEmailLabelText())
                    .setCtaLabel(this.autofillFillCardModel.getCardCtaText())
                    .setAcceptButtonLabel(this.autofillFillCardModel.getPrimaryActionText())
                    .setDeclineButtonLabel(this.autofillFillCardModel.getSecondaryActionText())
                    .build();

            card.setKey(AUTOFILL_CARD_KEY);

            insertAutofillCard(cardList, browser, new Runnable() {
                @Override
                public void run() {
                    // Index 0 puts the card at the front. Unlike the save card, no showTopCard
                    // call follows.
                    cardList.insertCard(card, 0);
                    listener.onAutofillFillDisplayed();
                }
            });
        }
    }

    /**
     * Builds the save card from the cached fields, using the update wording when the stored user
     * already has personal data and the first-save wording otherwise.
     */
    private void displayAutofillSaveCard(final BrowserInterface browser) {
        final CardList cardList = browser.getCardList();
        if (cardList == null || cardList.getCard(AUTOFILL_SAVE_CARD_KEY) != null) {
            return;
        }

        // Missing fields become empty strings. The shown values use the btn_black color, while the
        // labels come from the model.
        String nameFirst = Objects.toString(getFieldsMapValue("PersonalDetails.FirstName"), "");
        final String nameLast = Objects.toString(getFieldsMapValue("PersonalDetails.LastName"), "");
        String email = Objects.toString(getFieldsMapValue("ContactDetails.Emails.Email.Address"), "");

        int primaryColor = ButtonUtil.safeColorValue(this.autofillSaveCardModel.getPrimaryColor());
        int lightColor = ContextCompat.getColor(context, R.color.btn_black);
        final Text name = new Text(lightColor, String.format("%s %s", nameFirst, nameLast));
        final Text emailText = new Text(lightColor, email);
        final Text shippingAddress = new Text(lightColor, createShippingAddress());

        boolean isExistingUser = buttonRepository.getUser().hasPersonalData();
        Text title;
        Text subtitle;
        Text saveBtnLabel;
        Text declineBtnLabel;

        if (isExistingUser) {
            title = this.autofillSaveCardModel.getUpdateTitleText();
            subtitle = this.autofillSaveCardModel.getUpdateSubtitleText();
            saveBtnLabel = this.autofillSaveCardModel.getUpdatePrimaryActionText();
            declineBtnLabel = this.autofillSaveCardModel.getUpdateSecondaryActionText();
        } else {
            title = this.autofillSaveCardModel.getTitleText();
            subtitle = this.autofillSaveCardModel.getSubtitleText();
            saveBtnLabel = this.autofillSaveCardModel.getPrimaryActionText();
            declineBtnLabel = this.autofillSaveCardModel.getSecondaryActionText();
        }

        final AutofillSaveCard card = new AutofillSaveCard.Builder(
                this.context,
                isExistingUser,
                AutofillExtension.this
        ).setPrimaryColor(primaryColor)
                .setDisplayTitle(title)
                .setDisplaySubTitle(subtitle)
                .setNameSubtitle(this.autofillSaveCardModel.getNameLabelText())
                .setName(name)
                .setEmailSubtitle(this.autofillSaveCardModel.getEmailLabelText())
                .setEmail(emailText)
                .setShippingAddressSubtitle(this.autofillSaveCardModel.getAddressLabelText())
                .setShippingAddress(shippingAddress)
                .setCtaLabel(this.autofillSaveCardModel.getCardCtaText())
                .setSaveButtonLabel(saveBtnLabel)
                .setDeclineButtonLabel(declineBtnLabel)
                .build();

        card.setKey(AUTOFILL_SAVE_CARD_KEY);

        // Copied into a final local so the anonymous Runnable can read it.
        final boolean finalIsExistingUser = isExistingUser;
        insertAutofillCard(cardList, browser, new Runnable() {
            @Override
            public void run() {
                cardList.insertCard(card, 0);
                // Shows the newly inserted card, then tells the listener which variant appeared.
                browser.showTopCard();
                if (finalIsExistingUser) {
                    listener.onAutofillUpdateDisplayed();
                } else {
                    listener.onAutofillSaveDisplayed();
                }
            }
        });
    }

    /**
     * Builds a UserProfile from the cached fields, with null for each missing key, and compares it
     * to the stored profile using UserProfile's equals. A null stored profile counts as different.
     * Country takes part in the comparison, though createShippingAddress does not display it.
     */
    private boolean isAutofillProfileDataDifferent() {

        UserProfile existingProfile = buttonRepository.getUser().getProfile();

        // create a new profile with updated params
        UserProfile updateProfile = new UserProfile();

        updateProfile.setFirstName(getFieldsMapValue("PersonalDetails.FirstName"));
        updateProfile.setLastName(getFieldsMapValue("PersonalDetails.LastName"));
        updateProfile.setEmail(getFieldsMapValue("ContactDetails.Emails.Email.Address"));
        updateProfile.setAddressLineOne(getFieldsMapValue("AddressDetails.PostalAddress.AddressLine1"));
        updateProfile.setAddressLineTwo(getFieldsMapValue("AddressDetails.PostalAddress.AddressLine2"));
        updateProfile.setCity(getFieldsMapValue("AddressDetails.PostalAddress.Suburb"));
        updateProfile.setState(getFieldsMapValue("AddressDetails.PostalAddress.AdministrativeArea"));
        updateProfile.setPostalCode(getFieldsMapValue("AddressDetails.PostalAddress.PostalCode"));
        updateProfile.setCountry(getFieldsMapValue("AddressDetails.PostalAddress.Country"));

        return !Objects.equals(existingProfile, updateProfile);
    }

    /**
     * Null means the key was never cached.
     */
    private String getFieldsMapValue(String key) {
        return saveFieldsMap.containsKey(key) ?
                saveFieldsMap.get(key) : null;
    }

    /**
     * Posts the insert to the handler at once if the list is empty. Otherwise it hides the top
     * card and waits 400 ms, longer than the 300 ms removal delay in hideAutofillCards.
     */
    private void insertAutofillCard(final CardList cardList,
                                    final BrowserInterface browser,
                                    final Runnable cardInsertRunnable) {
        // insert card immediately if no card is visible
        if (cardList.getCards().size() == 0) {
            handler.post(cardInsertRunnable);
        } else {
            // hide other prompts and add new one to the front of list
            browser.hideTopCard();
            handler.postDelayed(cardInsertRunnable, 400);
        }
    }

    /**
     * Formats the address as two lines. For example, line1 "1 Main St", line2 "Apt 2", city
     * "Town", state "ST" and postal "00000" give "1 Main St Apt 2", a line separator, then "Town,
     * ST 00000". The separator is left out when both street lines are empty, and an empty city or
     * state drops its trailing separator.
     */
    private String createShippingAddress() {
        // Create shipping address display string
        String addressOne = "";
        if (saveFieldsMap.containsKey("AddressDetails.PostalAddress.AddressLine1")) {
            addressOne = saveFieldsMap.get("AddressDetails.PostalAddress.AddressLine1");
        }

        String addressTwo = "";
        if (saveFieldsMap.containsKey("AddressDetails.PostalAddress.AddressLine2")) {
            addressTwo = saveFieldsMap.get("AddressDetails.PostalAddress.AddressLine2");
        }

        String city = "";
        if (saveFieldsMap.containsKey("AddressDetails.PostalAddress.Suburb")) {
            city = saveFieldsMap.get("AddressDetails.PostalAddress.Suburb");
        }

        String state = "";
        if (saveFieldsMap.containsKey("AddressDetails.PostalAddress.AdministrativeArea")) {
            state = saveFieldsMap.get("AddressDetails.PostalAddress.AdministrativeArea");
        }

        String postalCode = "";
        if (saveFieldsMap.containsKey("AddressDetails.PostalAddress.PostalCode")) {
            postalCode = saveFieldsMap.get("AddressDetails.PostalAddress.PostalCode");
        }

        String newLine = System.getProperty("line.separator");

        if (!addressOne.isEmpty()) {
            addressOne = addressOne + " ";
        }
        if (!city.isEmpty()) {
            city = city + ", ";
        }
        if (!state.isEmpty()) {
            state = state + " ";
        }

        return String.format(
                "%s%s%s%s%s%s",
                addressOne,
                addressTwo,
                addressOne.isEmpty() && addressTwo.isEmpty() ? "" : newLine,
                city,
                state,
                postalCode
        );
    }

    /**
     * Receives card display events and the user's choices; the accept callbacks carry the cached
     * save map or the fill JSON.
     */
    public interface Listener {
        void onAutofillSaveDisplayed();

        void onAutofillUpdateDisplayed();

        void onAutofillSaveDeclined();

        void onAutofillSaveAccepted(Map<String, String> saveFields);

        void onAutofillFillDisplayed();

        void onAutofillFillAccepted(JSONObject object);

        void onAutofillFillDeclined();
    }
}
