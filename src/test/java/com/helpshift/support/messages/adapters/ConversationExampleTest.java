/*
 * Robolectric tests of the conversation adapter and its footer. The first test lays ten messages
 * of different kinds into a real RecyclerView tall enough to hold every row. It then reads each
 * row's views and text to check that the adapter for that kind rendered it. The second test binds
 * one footer holder twice and checks that rebinding to a state without the new-conversation option
 * removes the click listener the first bind set. Helpers fetch a laid-out row by position, flatten
 * a row's text and write a small PNG into the cache for the image messages.
 */
package com.helpshift.support.messages.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.helpshift.conversation.model.messages.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import flipboard.app.R;

@RunWith(RobolectricTestRunner.class)
public class ConversationExampleTest {

    /**
     * The activity, already set up, supplies the context, the cache directory and the string
     * resources for both tests.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void eachMessageKindRendersThroughItsOwnAdapter() throws Exception {
        long t = 1700000000000L;
        ImageAttachmentMessage image = new ImageAttachmentMessage("photo.png", 2048, t);
        // Gives the image message a downloaded thumbnail before binding; its row is later checked
        // for a visible image view and download button.
        image.onThumbnailDownloaded(pngFile());
        List<Message> messages = Arrays.<Message>asList(
                new AdminTextMessage("Hello <b>there</b>\nsee https://example.com/help", t),
                new UserTextMessage("Order myapp://orders/12 fails", t),
                new UserScreenshotMessage(pngFile(), 300, t),
                image,
                new GenericAttachmentMessage("log.txt", 1536, t),
                new ReviewRequestMessage("", t),
                new AcceptedAppReviewMessage("", t),
                new ConfirmationRejectedMessage("", t),
                new AdminRequestAttachmentMessage("Please attach a screenshot", t),
                new RequestForReopenMessage("Is this still a problem?", t));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new ConversationExample(activity, messages, FooterState.CSAT_RATING));
        activity.setContentView(list);
        // A fixed 480 by 20000 pixel layout gives the linear layout room for every row, so all
        // holders exist and row() finds each one by position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);

        // Ten messages plus the footer row.
        assertEquals(11, list.getChildCount());
        String date = messages.get(0).getFormattedDate();
        TextView admin = (TextView) row(list, 0).findViewById(R.id.hs__admin_message_text);
        // The markup of the admin text is dropped, so the bold tags vanish, while the newline
        // stays, and the web address becomes a link span.
        assertEquals("Hello there\nsee https://example.com/help", admin.getText().toString());
        assertEquals("https://example.com/help", admin.getUrls()[0].getURL());
        assertTrue(text(row(list, 0)).contains(date));
        TextView user = (TextView) row(list, 1).findViewById(R.id.hs__user_message_text);
        // A custom-scheme address in user text is linked as well, not only web addresses.
        assertEquals("myapp://orders/12", user.getUrls()[0].getURL());
        assertNotNull(((ImageView) row(list, 2).findViewById(R.id.hs__user_attachment_imageview)).getDrawable());
        View imageRow = row(list, 3);
        assertEquals(View.VISIBLE, imageRow.findViewById(R.id.hs__admin_attachment_imageview).getVisibility());
        assertEquals(View.VISIBLE, imageRow.findViewById(R.id.hs__download_button).getVisibility());
        // 2048 bytes show as 2.0 KB. Below, 1536 bytes show as 1.5 KB directly after the file
        // name, because text() joins TextViews with no separator.
        assertTrue(text(imageRow).contains("2.0 KB"));
        assertTrue(text(row(list, 4)).contains("log.txt1.5 KB"));
        assertTrue(text(row(list, 5)).contains(activity.getString(R.string.hs__review_request_message)));
        assertTrue(text(row(list, 6)).contains(activity.getString(R.string.hs__review_accepted_message)));
        assertTrue(text(row(list, 7)).contains(activity.getString(R.string.hs__cr_msg)));
        assertTrue(text(row(list, 8)).contains("Please attach a screenshot"));
        assertTrue(text(row(list, 9)).contains("Is this still a problem?"));
        View footer = row(list, 10);
        // With CSAT_RATING the footer starts with the confirmation message and shows both the
        // rating view and the new-conversation button.
        assertTrue(text(footer).startsWith(activity.getString(R.string.hs__confirmation_footer_msg)));
        assertEquals(View.VISIBLE, footer.findViewById(R.id.hs__csat_view_layout).getVisibility());
        assertEquals(View.VISIBLE, footer.findViewById(R.id.hs__new_conversation).getVisibility());
    }

    @Test
    public void footerThatNoLongerOffersANewConversationDropsItsClick() {
        FooterAdapter footer = new MessageAdapterFactory(activity).getFooterAdapter();
        // A one-element array lets the anonymous listener change a count that the test reads
        // afterwards.
        final int[] clicks = {0};
        footer.setListener(new FooterAdapter.FooterListener() {
            @Override
            public void onNewConversationClicked() {
                clicks[0]++;
            }

            @Override
            public void onCsatSubmitted(int rating, String feedback) {
            }
        });
        FooterAdapter.FooterViewHolder holder = footer.createFooterViewHolder(new FrameLayout(activity));
        footer.bindFooter(holder, FooterState.START_NEW_CONVERSATION);
        holder.newConversationButton.performClick();
        footer.bindFooter(holder, FooterState.CONVERSATION_ENDED_MESSAGE);
        holder.newConversationButton.performClick();
        // Only the click made under START_NEW_CONVERSATION counts; after the rebind the button has
        // no listener at all.
        assertEquals(1, clicks[0]);
        assertFalse(holder.newConversationButton.hasOnClickListeners());
    }

    private static View row(RecyclerView list, int position) {
        // Works only for positions that have been laid out, which the tall layout in the first
        // test provides.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of every TextView of a row, in order. */
    private static String text(View view) {
        // A TextView gives its own text, a group gives its children's texts depth first with no
        // separator, and any other view gives nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private String pngFile() throws Exception {
        File file = File.createTempFile("shot", ".png", activity.getCacheDir());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 bitmap compressed to PNG gives valid image bytes for the screenshot and
        // thumbnail messages.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(file.toPath(), png.toByteArray());
        return file.getPath();
    }
}
