// Small working replacement for LinkedIn's spyglass mentions library (not served here):
// the span that marks a mention's text (in bold) in a MentionsEditText.
package com.linkedin.android.spyglass.mentions;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

/**
 * Only makes the mention's text bold, whereas the spyglass MentionSpan is a clickable span
 * coloured by its config.
 */
public class MentionSpan extends StyleSpan {

    private final Mentionable mention;
    private Mentionable.MentionDisplayMode displayMode = Mentionable.MentionDisplayMode.FULL;

    public MentionSpan(Mentionable mention) {
        super(Typeface.BOLD);
        this.mention = mention;
    }

    public Mentionable getMention() {
        return mention;
    }

    public Mentionable.MentionDisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(Mentionable.MentionDisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public String getDisplayString() {
        return mention.getTextForDisplayMode(displayMode);
    }
}
