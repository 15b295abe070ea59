/*
 * Joins the string values of its arguments in order, skipping null ones; an empty joined string
 * counts as having no value.
 */
package group.cottrell.android.forms.data.expressions;

final class Concat extends Expression implements Function {
    private ExpressionList args;

    public Concat() {
    }

    /**
     * Any list is accepted, including null or empty; validate only checks the items themselves.
     */
    public void setArgs(ExpressionList args,DataModelNode context) {
        this.args = args;
    }

    public boolean hasArgs() {
        return args != null;
    }

    public boolean deferArgumentParsing() {
        return false;
    }

    public void validate() {
        if (args != null) {
            args.validate();
        }
    }

    public String getValue() {
        if (args == null) {
            // With no argument list the result is the empty string, never null.
            return "";
        } else {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < args.itemCount(); i++) {
                String s = args.getItem(i).getValue();
                if (s != null) {
                    buffer.append(s);
                }
            }
            return buffer.toString();
        }
    }

    public boolean hasValue() {
        // Builds the whole joined string to decide, so all-null or empty arguments give false.
        String value = getValue();
        return value != null && value.length() > 0;
    }

    /**
     * Requires the argument list to be set.
     */
    public void substituteNode(DataModelNode oldNode,DataModelNode newNode) {
        args.substituteNode(oldNode,newNode);
    }
}   // final class Concat
