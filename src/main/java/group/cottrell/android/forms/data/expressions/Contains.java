/*
 * Boolean function testing whether the string value of its first argument contains the string
 * value of its second as a substring.
 */
package group.cottrell.android.forms.data.expressions;

final class Contains extends BooleanExpression implements Function {
    private ExpressionList args;

    public Contains() {
    }

    public void setArgs(ExpressionList args,DataModelNode context) {
        this.args = args;
    }

    public boolean hasArgs() {
        return args != null;
    }

    public boolean deferArgumentParsing() {
        return false;
    }

    /**
     * Only the argument count is checked, so arguments of any type are compared through their
     * string values.
     */
    public void validate() {
        if (args == null || args.itemCount() != 2) {
            throw new IllegalStateException("requires exactly two arguments");
        }
        args.validate();
    }

    // An empty containee is always contained; an empty container
    // contains nothing else.
    public Boolean getBooleanValue() {
        String container = args.getItem(0).getValue();
        String containee = args.getItem(1).getValue();

        // Null is treated like empty: ("abc", null) gives true, (null, "b") gives false, and
        // ("abc", "bc") gives true because indexOf returns 1.
        return (containee == null || containee.length() == 0) ? Boolean.valueOf(true) :
                (container == null || container.length() == 0) ? Boolean.valueOf(false) : Boolean.valueOf(container.indexOf(containee) != -1);
    }

    /**
     * Requires the argument list to be set.
     */
    public void substituteNode(DataModelNode oldNode,DataModelNode newNode) {
        args.substituteNode(oldNode,newNode);
    }
}   // final class Contains
