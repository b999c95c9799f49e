// Small working replacement for LinkedIn's spyglass mentions library (not served here):
// finds the word before the cursor and tells whether it is a query: it starts with an explicit
// character, or it is at least the threshold long.
package com.linkedin.android.spyglass.tokenization.impl;

import com.linkedin.android.spyglass.tokenization.QueryToken;

public class WordTokenizer {

    private final WordTokenizerConfig config;

    public WordTokenizer(WordTokenizerConfig config) {
        this.config = config;
    }

    public int findTokenStart(CharSequence text, int cursor) {
        int start = cursor;
        // Only whitespace ends a word here, whereas spyglass also breaks words at its configured
        // word-break characters, which include a period by default.
        while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) {
            start--;
        }
        return start;
    }

    public boolean isExplicitChar(char c) {
        return config.explicitChars.indexOf(c) >= 0;
    }

    /**
     * The query that the word is, or null if it is none.
     */
    public QueryToken getQueryToken(String word) {
        if (!word.isEmpty() && isExplicitChar(word.charAt(0))) {
            return new QueryToken(word, word.charAt(0));
        }
        if (!word.isEmpty() && word.length() >= config.threshold) {
            return new QueryToken(word, (char) 0);
        }
        return null;
    }
}
