/*
 * Stand-in for com.devs.readmoreoption.ReadMoreOption (library not served by the registry),
 * written from the app's caller (ProductFeedAdapter). Text longer than TEXT_LENGTH characters is
 * cut and followed by the "more" label; tapping it shows the whole text and the "less" label,
 * which folds it again.
 */
package com.devs.readmoreoption;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class ReadMoreOption {

    /**
     * Fixed at 100 characters in this stub, with no builder setter. The library's Builder also has
     * textLength, which takes a length counted in characters or in lines.
     */
    private static final int TEXT_LENGTH = 100;

    private final String mMoreLabel;
    private final String mLessLabel;
    private final int mMoreLabelColor;
    private final int mLessLabelColor;

    private ReadMoreOption(Builder builder) {
        mMoreLabel = builder.mMoreLabel;
        mLessLabel = builder.mLessLabel;
        mMoreLabelColor = builder.mMoreLabelColor;
        mLessLabelColor = builder.mLessLabelColor;
    }

    public void addReadMoreTo(TextView textView, CharSequence text) {
        if (text.length() <= TEXT_LENGTH) {
            textView.setText(text);
            return;
        }
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        showLess(textView, text);
    }

    private void showLess(final TextView textView, final CharSequence text) {
        setWithLabel(textView, text.subSequence(0, TEXT_LENGTH), mMoreLabel, mMoreLabelColor, new Runnable() {
            @Override
            public void run() {
                showMore(textView, text);
            }
        });
    }

    private void showMore(final TextView textView, final CharSequence text) {
        setWithLabel(textView, text, mLessLabel, mLessLabelColor, new Runnable() {
            @Override
            public void run() {
                showLess(textView, text);
            }
        });
    }

    private static void setWithLabel(TextView textView, CharSequence text, String label, final int color,
                                     final Runnable onClick) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text).append(" ");
        int start = builder.length();
        builder.append(label);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onClick.run();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(color);
            }
        }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder, TextView.BufferType.SPANNABLE);
    }

    public static class Builder {
        private String mMoreLabel;
        private String mLessLabel;
        private int mMoreLabelColor;
        private int mLessLabelColor;

        public Builder(Context context) {
        }

        public Builder moreLabel(String label) {
            mMoreLabel = label;
            return this;
        }

        public Builder moreLabelColor(int color) {
            mMoreLabelColor = color;
            return this;
        }

        public Builder lessLabel(String label) {
            mLessLabel = label;
            return this;
        }

        public Builder lessLabelColor(int color) {
            mLessLabelColor = color;
            return this;
        }

        public ReadMoreOption build() {
            return new ReadMoreOption(this);
        }
    }
}
