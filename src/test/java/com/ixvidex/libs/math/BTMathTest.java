/*
 * Tests BTMath by running small programs against a BTVariables map and reading the results back
 * from it. execute gives null on success or the error message otherwise. skipExceptions decides
 * whether an undefined value lets the run go on to the next statement. The tests cover every
 * function and operator, binding order, unary minus, strings, variables and constants, if blocks,
 * errors and logical results.
 */
package com.ixvidex.libs.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BTMathTest {

    /**
     * JUnit makes a new test object for each test method, so each test starts with an empty map;
     * tests that need a blank slate partway through call clear.
     */
    private final BTVariables vars = new BTVariables();

    private String run(String program, boolean skipExceptions) {
        // A fresh BTMath each time, so only the variables carry over between runs.
        BTMath math = new BTMath();
        math.setVariables(vars);
        return math.execute(program, skipExceptions);
    }

    /** Runs "r = expr" and gives r. */
    private Object eval(String expr) {
        // Removed first so that a value left by an earlier eval can't pass the check.
        vars.remove("r");
        String err = run("r = " + expr, false);
        // The failure message names the expression and the error text.
        assertNull(expr + ": " + err, err);
        return vars.get("r");
    }

    private void assertValue(double expected, String expr) {
        // The cast fails the test if the result is a string instead of a number.
        assertEquals(expr, expected, (Double) eval(expr), 1e-9);
    }

    @Test
    public void executeRunsAProgramOfStatements() {
        vars.put("a", 2.0);
        // The if block and the statements after it all run, and s shows + joining strings.
        assertNull(run("b = pow(a, 3); if(b > 5){c = max(a, b) * pi}; d = c - 1; s = \"n\" + \"=\"", true));
        assertEquals(8.0, vars.getAsDouble("b"), 0);
        assertEquals(8 * Math.PI, vars.getAsDouble("c"), 1e-9);
        assertEquals(8 * Math.PI - 1, vars.getAsDouble("d"), 1e-9);
        assertEquals("n=", vars.getAsString("s"));
    }

    @Test
    public void everyFunctionAndOperatorGivesItsResult() {
        assertValue(1, "cos(0)");
        assertValue(1, "sin(pi / 2)");
        assertValue(1, "tan(pi / 4)");
        assertValue(0, "acos(1)");
        assertValue(Math.PI / 2, "asin(1)");
        assertValue(Math.PI / 4, "atan(1)");
        assertValue(2.5, "abs(0 - 2.5)");
        assertValue(Math.E, "exp(1)");
        assertValue(1, "log(e)");
        assertValue(3, "log10(1000)");
        assertValue(-2, "floor(0 - 1.5)");
        assertValue(3, "round(2.5)");
        assertValue(3, "sqrt(9)");
        assertValue(8, "pow(2, 3)");
        assertValue(7, "max(2, 7)");
        assertValue(1, "min(5, 1)");
        // rand is only checked to fall in [0, 1).
        double rand = (Double) eval("rand()");
        assertTrue(rand >= 0 && rand < 1);

        assertValue(6, "2 * 3");
        assertValue(1.5, "3 / 2");
        assertValue(5, "2 + 3");
        assertValue(-1, "2 - 3");
        assertValue(1, "7 % 3");
        // 5.9 | 2 gives 7, so the fraction is dropped before the bitwise or: 5 | 2 = 7.
        assertValue(7, "5.9 | 2");
        assertValue(2, "6 & 3");
        // ^ is exclusive or, not a power: 6 ^ 3 = 5.
        assertValue(5, "6 ^ 3");
        assertValue(8, "1 << 3");
        // The minus binds tighter than the shift: (0 - 8) >> 1 = -4.
        assertValue(-4, "0 - 8 >> 1");
        // ++ and -- written after a value give the value plus or minus one.
        assertValue(4, "3 ++");
        assertValue(2, "3 --");
        assertValue(1, "2 == 2");
        assertValue(1, "2 != 3");
        assertValue(1, "3 >= 3");
        assertValue(0, "4 <= 3");
        assertValue(1, "4 > 3");
        assertValue(0, "4 < 3");
        // Comparisons and logical operators give 1 or 0.
        assertValue(1, "1 && 2");
        assertValue(1, "0 || 2");
    }

    @Test
    public void operatorsBindByLevelAndOneLevelGroupsLeftToRight() {
        assertValue(7, "1 + 2 * 3");
        assertValue(7, "2 * 3 + 1");
        assertValue(9, "(1 + 2) * 3");
        // Left to right: (8 / 4) / 2 = 1, where right to left would give 4.
        assertValue(1, "8 / 4 / 2");
        assertValue(7, "1 + 2 | 4");
        // 6 is 2 * (7 % 4) = 2 * 3, so % binds tighter than *; at one level, left to right would
        // give 14 % 4 = 2.
        assertValue(6, "2 * 7 % 4");
        // + binds tighter than ==, so this is 2 == 2.
        assertValue(1, "1 + 1 == 2");
    }

    @Test
    public void minusIsUnaryBeforeAValueAndBinaryAfterOne() {
        assertValue(3, "-2 + 5");
        assertValue(2, "5 - 3");
        assertValue(-4, "1 - 2 - 3");
        // A minus right after an operator is read as a sign: 2 * -3 = -6.
        assertValue(-6, "2 * -3");
        assertValue(-4, "8 / -2");
        assertEquals("Operator - not applicable to strings", run("r = 1 - \"a\"", false));
        // Position 4, counting from 0, is the * that has no value before it.
        assertEquals("Missed value at pos 4", run("r = * 2", false));
    }

    @Test
    public void stringsJoinAndCompareByCodeUnit() {
        assertEquals("ab", eval("\"a\" + \"b\""));
        assertValue(1, "\"abc\" == \"abc\"");
        // Strings compare by code unit, so B (66) sorts before a (97).
        assertValue(1, "\"B\" < \"a\"");
        assertValue(1, "\"b\" >= \"a\"");
        assertValue(0, "\"a\" != \"a\"");
        // A number joined to a string shows as a double, 1 becoming 1.0, and mixed comparisons
        // below match that text.
        assertEquals("a1.0", eval("\"a\" + 1"));
        assertValue(1, "\"1.0\" == 1");
        assertValue(1, "\"b\" > 1");
        assertEquals("Operator * not applicable to strings", run("r = \"a\" * 2", false));
    }

    @Test
    public void variablesAreReadAndWrittenAndShadowTheConstants() {
        assertValue(Math.PI, "pi");
        vars.put("x", 4.0);
        assertValue(16, "x * x");
        // Assigning pi makes a variable that hides the constant, while e keeps its value.
        assertNull(run("pi = 3; y = pi + e", false));
        assertEquals(3 + Math.E, vars.getAsDouble("y"), 1e-9);
        // Error texts are matched exactly as execute produces them.
        assertEquals("Fist value for operator + not defined", run("r = q + 1", false));
        assertEquals("Only varibale can save result", run("2 = 3", false));
    }

    @Test
    public void ifRunsItsBlockOnlyWhenTrueAndTheNextStatementRunsEitherWay() {
        vars.put("x", 5.0);
        assertNull(run("if(x > 1){y = 2}; z = 3", true));
        assertEquals(2.0, vars.getAsDouble("y"), 0);
        assertEquals(3.0, vars.getAsDouble("z"), 0);

        vars.clear();
        vars.put("x", 0.0);
        assertNull(run("if(x > 1){y = 2}; z = 3", true));
        assertFalse(vars.containsKey("y"));
        assertEquals(3.0, vars.getAsDouble("z"), 0);

        vars.put("s", "");
        // An empty string counts as false and a non-empty one as true.
        assertNull(run("if(s){w = 1}; if(\"t\"){v = 1}", true));
        assertFalse(vars.containsKey("w"));
        assertEquals(1.0, vars.getAsDouble("v"), 0);
    }

    @Test
    public void aLocalErrorIsSkippedToTheNextStatementAndOthersStopTheRun() {
        // With skipping on, the undefined q moves the run on to the next statement, so b is set.
        assertNull(run("a = q; b = 2", true));
        assertEquals(2.0, vars.getAsDouble("b"), 0);

        vars.clear();
        // With skipping off, the first error ends the run, so b is never set.
        assertEquals("Value for operator = not defined", run("a = q; b = 2", false));
        assertFalse(vars.containsKey("b"));

        // A syntax error stops the run even with skipping on; position 6 is the bracket after the
        // 1.
        assertEquals("Missed operator at pos 6", run("a = 1 (2); b = 2", true));
        assertFalse(vars.containsKey("b"));

        // With skipping on, an undefined value in the last statement is still returned as the
        // error.
        assertEquals("Value for operator = not defined", run("b = 2; a = q", true));
        assertEquals("Undefined function nope at 4", run("a = nope(1)", false));
    }

    @Test
    public void divisionByZeroIsAnError() {
        assertEquals("Division by zero", run("r = 1 / 0", false));
        // For %, a divisor of 0.5 also counts as zero.
        assertEquals("Division by zero", run("r = 5 % 0.5", false));
    }

    @Test
    public void functionsTakeEachOfTheirArguments() {
        assertValue(9, "max(pow(2, 3), min(9, 10))");
        // max(2, 6) = 6 and rand() * 0 adds nothing, so the result stays exact.
        assertValue(6, "max(1 + 1, 3 * 2) + rand() * 0");
        // sqrt(9 + 16) = 5.
        assertValue(5, "sqrt(pow(3, 2) + pow(4, 2))");
        assertEquals("Second argument for pow not defined", run("r = pow(2, q)", false));
        assertEquals("The arguments for max function should be numbers", run("r = max(\"a\", 1)", false));
    }

    @Test
    public void andOrGiveOneOrZeroWithTruthAsIfReadsIt() {
        // && and || read their sides with the same truth rule as if, and give 1 or 0.
        assertValue(0, "3 > 2 && 1 > 2");
        assertValue(1, "3 > 2 || 1 > 2");
        assertValue(0, "0 || 0");
        // The empty string is false and x is true, so 0 || 1 gives 1 and 1 && 0 gives 0.
        assertValue(1, "\"\" || \"x\"");
        assertValue(0, "\"x\" && \"\"");
        assertEquals("First value for operator && not defined", run("r = q && 1", false));
        assertEquals("Second value for operator || not defined", run("r = 1 || q", false));
    }
}
