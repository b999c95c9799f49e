// Small working replacement for LinkedIn's spyglass mentions library (not served here):
// the suggestions found for a query token.
package com.linkedin.android.spyglass.suggestions;

import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.tokenization.QueryToken;

import java.util.List;

/**
 * Drops the query token, whereas spyglass keeps it and returns it from getQueryToken.
 */
public class SuggestionsResult {

    private final List<? extends Suggestible> suggestions;

    public SuggestionsResult(QueryToken queryToken, List<? extends Suggestible> suggestions) {
        this.suggestions = suggestions;
    }

    public List<? extends Suggestible> getSuggestions() {
        return suggestions;
    }
}
