/*
 * Operator node whose left and right operand expressions can be read and replaced.
 */
package group.cottrell.android.forms.data.expressions;

interface BinaryOperator extends Operator {
    Expression getLeft();

    void setLeft(Expression left);

    Expression getRight();

    void setRight(Expression right);
}
