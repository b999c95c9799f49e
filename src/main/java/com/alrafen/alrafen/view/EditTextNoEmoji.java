/*
 * EditText that refuses input containing surrogate or other-symbol characters by installing one
 * InputFilter in every constructor.
 */
package com.alrafen.alrafen.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextNoEmoji extends EditText
{
    public EditTextNoEmoji(Context context)
    {
        super(context);
        setupFilter();
    }

    public EditTextNoEmoji(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupFilter();
    }

    public EditTextNoEmoji(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupFilter();
    }

    /**
     * Returning "" discards the whole inserted chunk, so a paste of text plus one emoji adds
     * nothing; null accepts the input unchanged.
     */
    InputFilter emojiFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            for (int index = start; index < end; index++) {
                int type = Character.getType(source.charAt(index));

                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }

            return null;
        }
    };

    /**
     * setFilters replaces the whole array, dropping filters set from XML such as a maximum length.
     */
    public void setupFilter()
    {
        setFilters(new InputFilter[]{emojiFilter});
    }
}
