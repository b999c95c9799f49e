// Small working replacement for LinkedIn's spyglass mentions library (not served here):
// the word being typed at the cursor, with the explicit character it starts with (0 if none).
package com.linkedin.android.spyglass.tokenization;

public class QueryToken {

    private final String tokenString;
    private final char explicitChar;

    public QueryToken(String tokenString, char explicitChar) {
        this.tokenString = tokenString;
        this.explicitChar = explicitChar;
    }

    /**
     * The whole word, including its explicit character, e.g. "@ann".
     */
    public String getTokenString() {
        return tokenString;
    }

    public char getExplicitChar() {
        return explicitChar;
    }
}
