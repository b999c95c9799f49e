// Small working replacement for LinkedIn's spyglass mentions library (not served here):
// something that can be inserted into a MentionsEditText as a mention, shown in full or in part.
package com.linkedin.android.spyglass.mentions;

import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;

public interface Mentionable extends Suggestible {

    enum MentionDisplayMode {
        FULL, PARTIAL, NONE
    }

    /**
     * What deleting a character of the mention does: FULL_DELETE removes the whole mention,
     * PARTIAL_NAME_DELETE first shortens it to its partial text, if it has one.
     */
    enum MentionDeleteStyle {
        FULL_DELETE, PARTIAL_NAME_DELETE
    }

    String getTextForDisplayMode(MentionDisplayMode mode);

    MentionDeleteStyle getDeleteStyle();
}
