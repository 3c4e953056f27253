package com.helpshift.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import flipboard.app.R;

/**
 * Stand-in for the support SDK's satisfaction survey (not in the first commit): a 1–5 star rating
 * and optional feedback; Send is enabled once a star is chosen and reports both to the listener.
 */
public class CSATView extends LinearLayout {

    public interface CSATSubmitListener {
        void onCsatSubmitted(int rating, String feedback);
    }

    private CSATSubmitListener listener;
    private final RatingBar ratingBar;
    private final EditText feedback;
    private final Button submit;

    public CSATView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        feedback = new EditText(context);
        feedback.setHint(R.string.hs__csat_feedback_hint);
        submit = new Button(context);
        submit.setText(R.string.hs__csat_submit);
        submit.setEnabled(false);
        addView(ratingBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(feedback, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(submit, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                submit.setEnabled(rating >= 1);
            }
        });
        submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCsatSubmitted(Math.round(ratingBar.getRating()), feedback.getText().toString().trim());
                }
            }
        });
    }

    public void setCSATListener(CSATSubmitListener listener) {
        this.listener = listener;
    }
}
