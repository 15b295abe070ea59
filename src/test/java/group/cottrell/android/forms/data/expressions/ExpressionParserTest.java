/*
 * Checks ExpressionParser alone, with a null first argument, by parsing text and comparing
 * getValue strings. One test traces operator precedence and left association. The other shows
 * malformed text throwing and blank text yielding no expression.
 */
package group.cottrell.android.forms.data.expressions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ExpressionParserTest {

	private static String eval(String text) {
		return ExpressionParser.parse(null, text).getValue();
	}

	@Test
	public void operatorsBindByTheirPrecedenceAndAssociateLeft() {
		// Each pair is text and its value. For example, 7 mod 3 * 2 is (7 mod 3) * 2 = 2, not 7
		// mod 6 = 1. False and false xor true is only true if and binds tighter than xor. True xor
		// true or true is only true if xor binds tighter than or.
		String[][] cases = {
				{"1 + 2 * 3", "7"},
				{"(1 + 2) * 3", "9"},
				{"10 - 2 - 3", "5"},
				{"-2 * 3 + 1", "-5"},
				{"7 mod 3 * 2", "2"},
				{"2 * 3 > 5", "true"},
				{"true() xor true() or true()", "true"},
				{"false() and false() xor true()", "true"},
				{"1 + 1 = 2 and 2 >= 3 or 1 != 1", "false"},
				{"if(2 >= 2, concat('a', 1.50), 'b')", "a1.5"},
				{"date(2020, 1, 31) >= addDays(date(2020, 1, 30), 1)", "true"},
		};
		for (String[] c : cases) {
			assertEquals(c[0], c[1], eval(c[0]));
		}
	}

	@Test
	public void badInputThrowsAndBlankGivesNoExpression() {
		// Each entry is an unfinished operator, an open bracket or quote, two operands with no
		// operator, an unknown function, mixed number and boolean operands, an if with two
		// arguments, or a path.
		String[] bad = {"1 +", "(1 + 2", "1 2", "'open", "nosuch(1)", "1 and true()", "if(true(), 1)", "/model/q"};
		for (String text : bad) {
			try {
				ExpressionParser.parse(null, text);
				fail("no error for " + text);
			} catch (IllegalArgumentException | IllegalStateException expected) {
				// expected
			}
		}
		// Blank text gives null rather than throwing.
		assertNull(ExpressionParser.parse(null, "  "));
	}
}
