// Small working replacement for LinkedIn's spyglass mentions library (not served here):
// something that can be suggested while typing.
package com.linkedin.android.spyglass.suggestions.interfaces;

import android.os.Parcelable;

public interface Suggestible extends Parcelable {

    int getSuggestibleId();

    String getSuggestiblePrimaryText();
}
