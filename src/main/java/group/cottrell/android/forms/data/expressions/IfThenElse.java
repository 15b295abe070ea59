/*
 * Picks between two branch expressions from a boolean condition each time a value is read, and
 * forwards every value query to the branch the condition selects. Type checks such as isNumeric
 * ask both branches, so the expression has a type only when both branches share it. The accessors
 * use all three parts without null checks, so validate must pass before evaluation.
 */
package group.cottrell.android.forms.data.expressions;

/**
 * An if/then/else expression.
 * 
 */
final class IfThenElse extends Expression {

	private Expression ifExpr;
	private Expression thenExpr;
	private Expression elseExpr;

	/**
	 * Creates a conditional expression.
	 * 
	 * @param ifExpr the value expression
	 * @param thenExpr the "then" expression
	 * @param elseExpr the "else" expression
	 */
	IfThenElse(Expression ifExpr, Expression thenExpr, Expression elseExpr) {
		this.ifExpr = ifExpr;
		this.thenExpr = thenExpr;
		this.elseExpr = elseExpr;
	}

	@Override
	public boolean isBoolean() {
		// Both branches must be boolean because which one is used is only known when the value is
		// read.
		return thenExpr.isBoolean() && elseExpr.isBoolean();
	}

	@Override
	public BooleanValue asBoolean() {
		return effectiveExpr().asBoolean();
	}

	@Override
	public boolean isDateTime() {
		return thenExpr.isDateTime() && elseExpr.isDateTime();
	}

	@Override
	public DateTimeValue asDateTime() {
		return effectiveExpr().asDateTime();
	}

	@Override
	public boolean isNumeric() {
		return thenExpr.isNumeric() && elseExpr.isNumeric();
	}

	@Override
	public NumericValue asNumeric() {
		return effectiveExpr().asNumeric();
	}

	@Override
	public String getValue() {
		return effectiveExpr().getValue();
	}

	@Override
	public boolean hasValue() {
		return effectiveExpr().hasValue();
	}

	@Override
	public void validate() {
		// The null test runs first, so isBoolean is never called on a missing condition.
		if (ifExpr == null || !ifExpr.isBoolean()) {
			throw new IllegalStateException("if expression must be non-null boolean");
		}
		ifExpr.validate();
		if (thenExpr == null) {
			throw new IllegalStateException("then expression cannot be null");
		}
		thenExpr.validate();
		if (elseExpr == null) {
			throw new IllegalStateException("else expression cannot be null");
		}
		elseExpr.validate();
	}

	/*
	 * Returns the effective expression (based on the 'if' expression value).
	 */
	private Expression effectiveExpr() {
		// A condition with no value counts as false, so an unanswered condition selects the else
		// branch.
		boolean use_then = ifExpr.hasValue() && ifExpr.asBoolean().getBooleanValue().booleanValue();
		return use_then ? thenExpr : elseExpr;
	}

	@Override
	public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
		ifExpr.substituteNode(oldNode, newNode);
		thenExpr.substituteNode(oldNode, newNode);
		elseExpr.substituteNode(oldNode, newNode);
	}
}
