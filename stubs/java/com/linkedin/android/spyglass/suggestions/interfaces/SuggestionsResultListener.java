// Small working replacement for LinkedIn's spyglass mentions library (not served here):
// receives the suggestions found for a query, by bucket.
package com.linkedin.android.spyglass.suggestions.interfaces;

import com.linkedin.android.spyglass.suggestions.SuggestionsResult;

public interface SuggestionsResultListener {

    void onReceiveSuggestionsResult(SuggestionsResult result, String bucket);
}
