package group.cottrell.android.forms.presentation.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * Styled text built piece by piece, e.g. a hint followed by a red asterisk.
 */
public class Spanny extends SpannableStringBuilder {

    public Spanny() {
        super();
    }

    /**
     * Appends the text with the span over exactly that text.
     *
     * @return this, for chaining
     */
    public Spanny append(CharSequence text, Object span) {
        int start = length();
        append(text);
        setSpan(span, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }
}
