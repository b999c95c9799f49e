// Small working replacement for LinkedIn's spyglass mentions library (not served here):
// is told of each query typed and answers with the names of the buckets it will fill.
package com.linkedin.android.spyglass.tokenization.interfaces;

import com.linkedin.android.spyglass.tokenization.QueryToken;

import java.util.List;

public interface QueryTokenReceiver {

    List<String> onQueryReceived(QueryToken queryToken);
}
