package group.cottrell.android.forms.data.questions;

/**
 * value type selection items in the form of a label-value String tuple
 */
public class QuestionItem {
    private String label;
    private String value;

    public QuestionItem( String label, String value ) {
        // Null becomes "" and surrounding whitespace is trimmed, so the getters never return null.
        // Unlike cleanString, a blank input stays "" instead of becoming null.
        this.label = (label == null) ? "" : label.trim();
        this.value = (value == null) ? "" : value.trim();
    }

    /**
     * @return the user side representation of the value
     */
    public String getLabel() { return label; }

    /**
     * @return the internal 'database' representation of the value
     */
    public String getValue() { return value; }
}
