/*
 * Walks one purchase-path session under Robolectric. Once the shared setup has connected and
 * loaded its configuration, a shopping link in the web page activity is taken over and opens a
 * dialog that holds a web view and a stack of cards. The test then plays the page's side of the
 * script bridge, reporting first a checkout form and later a submitted form. It checks that the
 * cards offer the stored user details, fill the form on accept, offer to save new details and save
 * nothing on decline. The main looper advances only when idle() is called, so posted work runs
 * between steps.
 */
package com.rallelio.sdk.internal.purchasepath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.rallelio.sdk.internal.ButtonPrivate;
import com.rallelio.sdk.internal.user.UserImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import flipboard.activities.WebPageActivity;
import flipboard.app.R;
import flipboard.testing.StandIn;

@RunWith(RobolectricTestRunner.class)
public class PurchasePathTest {

    @Test
    public void shopLinkOpensTheCardStackAndTheAutofillAnswersReachTheListener() {
        // The app starts (CoreInitializer configures the purchase-path SDK) and reads the server's
        // shopping domains; a shopping link tapped in its web page goes to the purchase path.
        StandIn.INSTANCE.connect();
        StandIn.INSTANCE.awaitConfig();
        Activity activity = Robolectric.buildActivity(WebPageActivity.class,
                WebPageActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), "Terms", "about:blank", "about")).setup().get();
        // The details are set on the repository's user, which is the store that the fill card
        // reads and fills from.
        UserImpl user = ButtonPrivate.getButton().getRepository().getUser();
        user.setFirstName("Ada");
        user.setLastName("Lovelace");
        user.setEmail("ada@example.com");

        WebView page0 = ((WebPageActivity) activity).getWebView();
        // True means the web view client took the shopping link over instead of loading it in this
        // page.
        assertTrue(shadowOf(page0).getWebViewClient().shouldOverrideUrlLoading(page0, "https://shopfront.example/item/42"));
        // Runs the work already posted to the main looper, which brings up the dialog that is
        // fetched next.
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = dialog.findViewById(R.id.btn_browser_web);
        RecyclerView cards = dialog.findViewById(R.id.btn_browser_cards);
        assertEquals("https://shopfront.example/item/42", shadowOf(web).getLastLoadedUrl());
        // The object that the dialog's web view exposes to page scripts; calling its methods
        // directly plays the page's part.
        PurchasePathBrowser.Bridge page = (PurchasePathBrowser.Bridge) shadowOf(web).getJavascriptInterface(PurchasePathBrowser.BRIDGE);

        // The checkout form is reported: the fill card offers the stored name and email.
        page.onFormFields("{\"fields\":[{\"param\":\"PersonalDetails.FirstName\",\"autocomplete\":\"given-name\"},"
                + "{\"param\":\"ContactDetails.Emails.Email.Address\",\"autocomplete\":\"email\"}]}");
        idle(0);
        View card = topCard(cards);
        assertTrue(text(card).contains("Ada Lovelace"));
        assertTrue(text(card).contains("ada@example.com"));
        assertNotEquals(Color.WHITE, ((TextView) card.findViewById(R.id.tv_name)).getCurrentTextColor());
        assertEquals(View.VISIBLE, cards.getVisibility());

        // Accepting fills the form from the user store, then the card goes.
        card.findViewById(R.id.bt_cta_accept).performClick();
        // Only the two fields the form reported are filled, keyed by their autocomplete names and
        // holding the stored values.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("{\"given-name\":\"Ada\",\"email\":\"ada@example.com\"}"));
        // Advancing 300 ms lets delayed work on the main looper run before the card count is
        // checked.
        idle(300);
        assertEquals(0, cards.getAdapter().getItemCount());

        // The form is sent with a new address; the page after it offers to save the details.
        page.onFormSubmitted("{\"fields\":[{\"param\":\"PersonalDetails.FirstName\",\"value\":\"Ada\"},"
                + "{\"param\":\"AddressDetails.PostalAddress.PostalCode\",\"value\":\"12345\"}]}");
        idle(0);
        // The page that finishes loading after the submit is what brings up the save card checked
        // next.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://shop.example.com/thanks");
        idle(0);
        card = topCard(cards);
        assertTrue(text(card).contains(activity.getString(R.string.btn_autofill_save_title)));
        assertTrue(text(card).contains("12345"));
        // the last name and email that the form lacked are left blank
        assertFalse(text(card).contains("null"));

        // Declining takes the card away and saves nothing.
        card.findViewById(R.id.tv_cta_decline).performClick();
        idle(300);
        assertEquals(0, cards.getAdapter().getItemCount());
        assertFalse(user.hasPersonalData());
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs everything due by then; 0 runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The top card as CheckoutCardAdapter shows it. */
    @SuppressWarnings("unchecked")
    private static View topCard(RecyclerView cards) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = cards.getAdapter();
        // Builds and binds a fresh holder for position 0 instead of reading a laid-out row, so the
        // check does not depend on the card list having been laid out.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(cards, 0);
        adapter.onBindViewHolder(holder, 0);
        return holder.itemView;
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            // Each TextView's text ends in a newline, so texts from separate views do not run
            // together when searched.
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
