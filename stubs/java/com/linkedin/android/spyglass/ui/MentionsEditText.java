// Small working replacement for LinkedIn's spyglass mentions library (not served here):
// an EditText that hands the query being typed (a word after "@" or "#", see WordTokenizer) to
// its QueryTokenReceiver, inserts the chosen Mentionable in its place as a MentionSpan, and
// shortens or removes a mention whose text is edited, as its delete style says.
package com.linkedin.android.spyglass.ui;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.linkedin.android.spyglass.mentions.Mentionable;
import com.linkedin.android.spyglass.mentions.MentionsEditable;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;

public class MentionsEditText extends EditText {

    private WordTokenizer tokenizer;
    private QueryTokenReceiver queryTokenReceiver;
    private SuggestionsVisibilityManager suggestionsVisibilityManager;
    private boolean editing;

    /**
     * Only this two-argument constructor exists here, so the view can be inflated from a layout
     * but not built in code from a Context alone, as spyglass allows.
     */
    public MentionsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!editing) {
                    editing = true;
                    mendMentions(s);
                    editing = false;
                    sendQuery();
                }
            }
        });
    }

    /**
     * Only a WordTokenizer is accepted here, whereas spyglass takes any implementation of its
     * Tokenizer interface.
     */
    public void setTokenizer(WordTokenizer tokenizer) {
        this.tokenizer = tokenizer;
    }

    public void setQueryTokenReceiver(QueryTokenReceiver queryTokenReceiver) {
        this.queryTokenReceiver = queryTokenReceiver;
    }

    public void setSuggestionsVisibilityManager(SuggestionsVisibilityManager suggestionsVisibilityManager) {
        this.suggestionsVisibilityManager = suggestionsVisibilityManager;
    }

    public MentionsEditable getMentionsText() {
        return new MentionsEditable(getText());
    }

    /**
     * Puts the mention's full text, followed by a space, in place of the explicit query before the
     * cursor (or at the cursor if there is none).
     */
    public void insertMention(Mentionable mention) {
        Editable text = getText();
        int cursor = Math.max(0, getSelectionStart());
        int start = cursor;
        if (tokenizer != null) {
            int wordStart = tokenizer.findTokenStart(text, cursor);
            if (wordStart < cursor && tokenizer.isExplicitChar(text.charAt(wordStart))) {
                start = wordStart;
            }
        }
        MentionSpan span = new MentionSpan(mention);
        String display = span.getDisplayString();
        boolean spaceFollows = cursor < text.length() && Character.isWhitespace(text.charAt(cursor));
        editing = true;
        text.replace(start, cursor, spaceFollows ? display : display + " ");
        text.setSpan(span, start, start + display.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editing = false;
        setSelection(start + display.length() + 1);
    }

    private void sendQuery() {
        if (tokenizer == null || queryTokenReceiver == null) {
            return;
        }
        Editable text = getText();
        int cursor = getSelectionStart();
        QueryToken token = null;
        if (cursor >= 0) {
            int start = tokenizer.findTokenStart(text, cursor);
            if (text.getSpans(start, cursor, MentionSpan.class).length == 0) {
                token = tokenizer.getQueryToken(text.subSequence(start, cursor).toString());
            }
        }
        if (token != null) {
            queryTokenReceiver.onQueryReceived(token);
        } else if (suggestionsVisibilityManager != null) {
            suggestionsVisibilityManager.displaySuggestions(false);
        }
    }

    /**
     * A mention whose text no longer reads as it was inserted is shortened to its partial text
     * (PARTIAL_NAME_DELETE, once) or removed with its text.
     */
    private void mendMentions(Editable s) {
        for (MentionSpan span : s.getSpans(0, s.length(), MentionSpan.class)) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            if (s.subSequence(start, end).toString().equals(span.getDisplayString())) {
                continue;
            }
            Mentionable mention = span.getMention();
            String partial = mention.getTextForDisplayMode(Mentionable.MentionDisplayMode.PARTIAL);
            s.removeSpan(span);
            if (mention.getDeleteStyle() == Mentionable.MentionDeleteStyle.PARTIAL_NAME_DELETE
                    && span.getDisplayMode() == Mentionable.MentionDisplayMode.FULL && !partial.isEmpty()) {
                span.setDisplayMode(Mentionable.MentionDisplayMode.PARTIAL);
                s.replace(start, end, partial);
                s.setSpan(span, start, start + partial.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                s.delete(start, end);
            }
        }
    }
}
