/*
 * Base for argument-less boolean functions: setArgs accepts only a null or empty list and records
 * that it was called, which is what hasArgs reports.
 */
package group.cottrell.android.forms.data.expressions;

abstract class BooleanConstant extends BooleanExpression implements Function {
    private boolean argsSet;

    protected BooleanConstant() {
    }

    public void validate() {   // nothing to do
    }

    public void setArgs(ExpressionList args,DataModelNode context) {
        // A null list is accepted too, so any accepted call turns hasArgs true.
        if (args != null && args.itemCount() != 0) {
            throw new IllegalArgumentException("boolean constant cannot have arguments");
        } else {
            argsSet = true;
        }
    }

    public boolean hasArgs() {
        return argsSet;
    }

    public boolean deferArgumentParsing() {
        return false;
    }

    /**
     * Has no operands, so there is nothing to substitute.
     */
    public void substituteNode(DataModelNode oldNode,DataModelNode newNode) {
        // do nothing
    }
}
