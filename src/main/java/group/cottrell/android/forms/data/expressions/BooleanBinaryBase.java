/*
 * Holds the two operands of a boolean-valued binary operator and keeps each operand's parent link
 * pointing back at this node, so operands must be attached through the setters.
 */
package group.cottrell.android.forms.data.expressions;

abstract class BooleanBinaryBase extends BooleanExpression implements BinaryOperator {
    protected Expression left;
    protected Expression right;	// Subclasses convert the operands using
    // the as...() methods.

    public Expression getLeft() { return left; }

    /**
     * A null operand is stored without a parent link; the operand it replaces keeps its old parent
     * link.
     */
    public void setLeft(Expression left) {
        this.left = left;
        if (left != null) {
            left.setParent (this);
        }
    }

    public Expression getRight() { return right; }

    public void setRight(Expression right) {
        this.right = right;
        if (right != null) {
            right.setParent (this);
        }
    }

    /**
     * Forwards substitution to both operands, so both must be set before this is called.
     */
    public void substituteNode(DataModelNode oldNode,DataModelNode newNode) {
        left.substituteNode(oldNode,newNode);
        right.substituteNode(oldNode,newNode);
    }
}   // public abstract class BooleanBinaryBase
