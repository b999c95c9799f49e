// Small working replacement for LinkedIn's spyglass mentions library (not served here):
// shows and hides the suggestions; MentionsEditText hides them when the cursor leaves a query.
package com.linkedin.android.spyglass.suggestions.interfaces;

public interface SuggestionsVisibilityManager {

    void displaySuggestions(boolean display);

    boolean isDisplayingSuggestions();
}
