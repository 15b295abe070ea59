/*
 * Turns expression text into a tree of Expression nodes by recursive descent: parse drives
 * parseBinary, which climbs operator precedence over operands from parseUnary, which adds prefix
 * minus and postfix indices around parsePrimary. One parser instance holds the text and the read
 * position pos. Every helper advances pos, and pos is rewound when a lookahead turns out not to
 * match. Paths are resolved against the context node as they are read, so an unresolvable path
 * fails during parsing, while type checking runs once over the finished tree.
 */
package group.cottrell.android.forms.data.expressions;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Parses expression text into an expression tree, resolving paths against a context node.
 * <p/>
 * The syntax is XPath-like: binary operators or (4), xor (4.5), and (5), = != &lt; &lt;= &gt; &gt;= (6),
 * + - (8), * mod (9), all left-associative with the precedence each operator class gives;
 * unary minus; postfix [index]; parentheses; number and quoted string literals; node paths; and
 * function calls name(arg, ...), including if(condition, then, else).
 */
public final class ExpressionParser {
	private final DataModelNode context;
	private final String text;
	/**
	 * Index of the next unread character; each read method leaves it just past what it consumed.
	 */
	private int pos;

	private ExpressionParser(DataModelNode context, String text) {
		this.context = context;
		this.text = text;
	}

	/**
	 * Returns the validated expression, or null when the text is null or blank. Throws
	 * IllegalArgumentException on a syntax error, an unknown function or an unresolved path, and
	 * IllegalStateException on a type error.
	 */
	public static Expression parse(DataModelNode context, String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		ExpressionParser parser = new ExpressionParser(context, text);
		Expression root = parser.parseBinary(Double.NEGATIVE_INFINITY);
		parser.skipSpace();
		// Text left after the longest expression, such as the stray ) in "a)", is an error rather
		// than being ignored.
		if (parser.pos < text.length()) {
			throw parser.error("unexpected '" + text.charAt(parser.pos) + "'");
		}
		// Validation starts at the root, which checks itself and then its children.
		root.validate();
		return root;
	}

	/*
	 * Parses operands joined by binary operators whose precedence is above the given one.
	 */
	private Expression parseBinary(double above) {
		Expression left = parseUnary();
		for (;;) {
			int start = pos;
			String op = readOperator();
			BinaryOperator operator = op == null ? null : newOperator(op);
			// An operator that binds no tighter than the caller's level ends this call. Rewinding
			// to start leaves that operator, and any non-operator word readOperator consumed, for
			// the caller to read.
			if (operator == null || operator.getPrecendence() <= above) {
				pos = start;
				return left;
			}
			// The right side takes only operators that bind tighter, so an operator of equal
			// precedence returns to this loop and joins left to right: in a - b - c the inner call
			// stops at the second -, giving (a - b) - c.
			Expression right = parseBinary(operator.getPrecendence());
			left = combine(op, operator, left, right);
		}
	}

	/*
	 * a - b is a + (-b); a > b is b < a and a >= b is b <= a; the ordering comparisons of two
	 * date/times use the date/time classes.
	 */
	private static Expression combine(String op, BinaryOperator operator, Expression left, Expression right) {
		if (op.equals("-")) {
			Negate negate = new Negate();
			negate.setOperand(right);
			right = negate;
		} else if (op.startsWith(">")) {
			Expression swap = left;
			left = right;
			right = swap;
		}
		// This check runs after the swap and needs both sides to be date/times. != starts with
		// neither < nor >, so it never gets here, and a trailing = picks the or-equal class for
		// both <= and >=.
		if ((op.startsWith("<") || op.startsWith(">")) && left.isDateTime() && right.isDateTime()) {
			operator = op.endsWith("=") ? new LessThanOrEqualToDateTime() : new LessThanDateTime();
		}
		// The operator is returned cast to Expression, so every class newOperator returns must
		// extend Expression.
		operator.setLeft(left);
		operator.setRight(right);
		return (Expression) operator;
	}

	/**
	 * Each occurrence gets a fresh node, since each node keeps its own operands. > and >= share
	 * classes with < and <=, and - shares one with +; combine tells them apart by op.
	 */
	private static BinaryOperator newOperator(String op) {
		switch (op) {
			case "or":
				return new LogicalOr();
			case "xor":
				return new LogicalXor();
			case "and":
				return new LogicalAnd();
			case "=":
				return new EqualTo();
			case "!=":
				return new NotEqualTo();
			case "<":
			case ">":
				return new LessThan();
			case "<=":
			case ">=":
				return new LessThanOrEqualTo();
			case "+":
			case "-":
				return new Add();
			case "*":
				return new Multiply();
			case "mod":
				return new Modulus();
			default:
				return null;
		}
	}

	/*
	 * Reads a binary operator at the current position, or returns null.
	 */
	private String readOperator() {
		skipSpace();
		if (pos >= text.length()) {
			return null;
		}
		// Two-character operators are tried first, so <= is not read as < followed by =.
		for (String op : new String[] {"!=", "<=", ">=", "=", "<", ">", "+", "-", "*"}) {
			if (text.startsWith(op, pos)) {
				pos += op.length();
				return op;
			}
		}
		// readName takes every name character, so a word operator must be the whole name: "order"
		// is one word, not or.
		if (PathResolver.isNameStart(text.charAt(pos))) {
			String word = readName();
			if (word.equals("and") || word.equals("or") || word.equals("xor") || word.equals("mod")) {
				return word;
			}
		}
		return null;
	}

	private Expression parseUnary() {
		skipSpace();
		// Prefix minus recurses, so --x nests two Negate nodes. It also covers any index suffixes
		// that follow: -a[1] negates a[1].
		if (pos < text.length() && text.charAt(pos) == '-') {
			pos++;
			Negate negate = new Negate();
			negate.setOperand(parseUnary());
			return negate;
		}
		Expression expr = parsePrimary();
		skipSpace();
		// Each [ ] after a primary wraps it in a ListIndexer whose index is a full expression, so
		// a[i][j] indexes the result of a[i]. Literal indices that belong to a path were already
		// consumed by parsePath.
		while (pos < text.length() && text.charAt(pos) == '[') {
			pos++;
			ListIndexer indexer = new ListIndexer();
			indexer.setLeft(expr);
			indexer.setRight(parseBinary(Double.NEGATIVE_INFINITY));
			expect(']');
			expr = indexer;
			skipSpace();
		}
		return expr;
	}

	private Expression parsePrimary() {
		skipSpace();
		if (pos >= text.length()) {
			throw error("unexpected end of expression");
		}
		char c = text.charAt(pos);
		if (c == '(') {
			pos++;
			// Parentheses reset the level to the lowest, so any operator may appear inside.
			Expression expr = parseBinary(Double.NEGATIVE_INFINITY);
			expect(')');
			return expr;
		}
		if (c == '\'' || c == '"') {
			// A string runs to the next matching quote with no escapes: a single-quoted string may
			// contain double quotes but never a single quote.
			int close = text.indexOf(c, pos + 1);
			if (close < 0) {
				throw error("unterminated string");
			}
			String value = text.substring(pos + 1, close);
			pos = close + 1;
			return new StringLiteral(value);
		}
		if (Character.isDigit(c)) {
			return parseNumber();
		}
		if (PathResolver.isNameStart(c)) {
			int start = pos;
			String name = readName();
			skipSpace();
			// A name followed by ( is a call, even with spaces before the parenthesis. Otherwise
			// pos goes back so the name is reread as the start of a path.
			if (pos < text.length() && text.charAt(pos) == '(') {
				pos++;
				return parseCall(name);
			}
			pos = start;
			return parsePath();
		}
		if (c == '/' || c == '.') {
			return parsePath();
		}
		throw error("unexpected '" + c + "'");
	}

	private Expression parseNumber() {
		int start = pos;
		while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
			pos++;
		}
		// The fraction is taken only when a digit follows the dot; a dot without one is left
		// unread.
		if (pos + 1 < text.length() && text.charAt(pos) == '.' && Character.isDigit(text.charAt(pos + 1))) {
			pos++;
			while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
				pos++;
			}
		}
		BigDecimal value = new BigDecimal(text.substring(start, pos));
		// A literal without fraction digits becomes a long-valued Number and one with them a
		// double: 12 gives 12, and 1.50 gives 1.5. A digit run beyond the long range makes
		// longValueExact throw ArithmeticException.
		return new NumberLiteral(value.scale() <= 0 ? new Number(value.longValueExact()) : new Number(value.doubleValue()));
	}

	/*
	 * A path runs over name characters, "/" and literal indices "[n]"; any other [index] that
	 * follows is a list index.
	 */
	private Expression parsePath() {
		int start = pos;
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (c == '/' || PathResolver.isNameChar(c)) {
				pos++;
			} else if (c == '[') {
				int close = text.indexOf(']', pos);
				int j = pos + 1;
				while (j < close && Character.isDigit(text.charAt(j))) {
					j++;
				}
				// A bracket joins the path only when it closes and holds one or more digits, so
				// "a/b[2]" is all path, while b[x] and b[] end the path before the [.
				if (close < 0 || j != close || close == pos + 1) {
					break;
				}
				pos = close + 1;
			} else {
				break;
			}
		}
		String path = text.substring(start, pos);
		DataModelNode node = PathResolver.resolve(context, path);
		if (node == null) {
			throw error("path '" + path + "' does not resolve");
		}
		return new NodeExpression(node);
	}

	private Expression parseCall(String name) {
		ExpressionList args = new ExpressionList();
		skipSpace();
		// An immediate ) gives an empty argument list, as in now().
		if (pos < text.length() && text.charAt(pos) == ')') {
			pos++;
		} else {
			for (;;) {
				// Each argument is a full expression, and commas separate them.
				args.add(parseBinary(Double.NEGATIVE_INFINITY));
				skipSpace();
				if (pos < text.length() && text.charAt(pos) == ',') {
					pos++;
				} else {
					expect(')');
					break;
				}
			}
		}
		// if is matched case-insensitively and built straight from its three arguments, without
		// going through newFunction.
		if (name.equalsIgnoreCase("if")) {
			if (args.itemCount() != 3) {
				throw error("if(condition, then, else) requires 3 arguments");
			}
			return new IfThenElse(args.getItem(0), args.getItem(1), args.getItem(2));
		}
		// Lowercasing with Locale.US makes matching independent of the device locale, so MAX finds
		// max.
		Function function = newFunction(name.toLowerCase(Locale.US));
		if (function == null) {
			throw error("unknown function '" + name + "'");
		}
		function.setArgs(args, context);
		return (Expression) function;
	}

	/**
	 * Each call creates a new node. true and false are functions here, so they need parentheses; a
	 * bare true is parsed as a path.
	 */
	private static Function newFunction(String name) {
		switch (name) {
			case "true":
				return new BooleanConstant() {
					@Override
					public Boolean getBooleanValue() {
						return Boolean.TRUE;
					}
				};
			case "false":
				return new BooleanConstant() {
					@Override
					public Boolean getBooleanValue() {
						return Boolean.FALSE;
					}
				};
			case "not":
				return new LogicalNot();
			case "concat":
				return new Concat();
			case "contains":
				return new Contains();
			case "lowercase":
				return new Lowercase();
			case "datestring":
				return new DateString();
			case "ceil":
				return new Ceil();
			case "max":
				return new Maximum();
			case "min":
				return new Minimum();
			case "average":
				return new Average();
			case "latitude":
				return new Latitude();
			case "longitude":
				return new Longitude();
			case "date":
				return new CreateDate();
			case "time":
				return new CreateTime();
			case "datetime":
				return new CreateDateTime();
			case "now":
				return new CurrentDateTime();
			case "day":
				return new Day();
			case "month":
				return new Month();
			case "minute":
				return new Minute();
			case "addyears":
				return new AddYears();
			case "addmonths":
				return new AddMonths();
			case "adddays":
				return new AddDays();
			case "addhours":
				return new AddHours();
			case "addminutes":
				return new AddMinutes();
			case "addseconds":
				return new AddSeconds();
			case "lookup":
				return new Lookup();
			default:
				return null;
		}
	}

	private String readName() {
		int start = pos;
		while (pos < text.length() && PathResolver.isNameChar(text.charAt(pos))) {
			pos++;
		}
		return text.substring(start, pos);
	}

	private void expect(char c) {
		skipSpace();
		// Whitespace before the expected character is skipped, so "( a )" parses.
		if (pos >= text.length() || text.charAt(pos) != c) {
			throw error("expected '" + c + "'");
		}
		pos++;
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private IllegalArgumentException error(String message) {
		// The exception is returned rather than thrown, and callers throw it. Its message gives
		// pos at the time of the call and the whole text.
		return new IllegalArgumentException(message + " at position " + pos + " in '" + text + "'");
	}

	/**
	 * A quoted string.
	 */
	private static final class StringLiteral extends Expression {
		private final String value;

		StringLiteral(String value) {
			this.value = value;
		}

		@Override
		public String getValue() {
			return value;
		}

		@Override
		public boolean hasValue() {
			// The empty literal '' counts as having no value.
			return value.length() > 0;
		}

		/**
		 * A literal has no operands, so there is nothing to check or substitute.
		 */
		@Override
		public void validate() {
		}

		@Override
		public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
		}
	}

	/**
	 * A number written in the text.
	 */
	private static final class NumberLiteral extends NumericExpression {
		private final Number value;

		NumberLiteral(Number value) {
			this.value = value;
		}

		@Override
		public Number getNumericValue() {
			return value;
		}

		@Override
		public void validate() {
		}

		@Override
		public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
		}
	}
}
