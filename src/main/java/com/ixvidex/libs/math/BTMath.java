/*
 * Evaluates a small expression language held in a string: numbers, quoted strings, names looked up
 * in variable and constant tables, calls such as sin(x) or if(c){...}, and infix operators ranked
 * by level. execute runs one statement after another by calling calculate; each statement ends at
 * ';', ',', a closing ')' or '}', or the end of the text. calculate reads tokens with readNext and
 * keeps two shared stacks: _data holds values, and _cmd holds operators still waiting for their
 * right operand. Waiting operators are applied by level through addToCmdStack and processCmdStack.
 * Operators and functions are objects held in two tables; each pops its operands through
 * getStack() and pushes one result back.
 */
package com.ixvidex.libs.math;

import com.ixvidex.libs.StackArray;

import java.util.HashMap;
import java.util.Map;

/**
 * setVariables must be called before any expression reads or assigns a name, because every name
 * lookup goes through getVariables().
 */
public class BTMath {

	/**
	 * The maps and stacks are created before the init calls because those methods fill them; _vars
	 * stays null here.
	 */
	public BTMath() {
		_functions = new HashMap<String, BTFunction>();
		_operators = new HashMap<String, BTOperator>();
		_data = new StackArray<BlockData>();
		_cmd = new StackArray<Object>();
		_const = new BTVariables();
		initConstants();
		initDefaultFunctions();
		initDefaultOperators();
	}

	/**
	 * Function table keyed by the exact, case-sensitive name that calculate finds directly before
	 * a '('.
	 */
	private Map<String, BTFunction> _functions = null;
	/**
	 * Operator table keyed by symbol; readNext also consults its keys to decide how many symbol
	 * characters make up one operator.
	 */
	private Map<String, BTOperator> _operators = null;
	/**
	 * Caller-supplied variables, also written by '='; each lookup checks this table before _const,
	 * so a variable named pi hides the constant.
	 */
	private BTVariables _vars = null;
	/**
	 * Built-in constants filled by initConstants; '=' never writes here.
	 */
	private BTVariables _const = null;
	/**
	 * Value stack shared with operators and functions through getStack(); execute clears it before
	 * each statement, so after a run it holds what the last statement left.
	 */
	StackArray<BlockData> _data = null;
	/**
	 * Operators waiting for their right operand; each calculate call only applies entries above
	 * the size it saw on entry, so a parenthesised group never consumes operators of the
	 * expression around it.
	 */
	StackArray<Object> _cmd = null;

	// public variables

	public void setVariables(BTVariables var) {
		// The reference itself is kept, so '=' writes into the caller's table, and changes the
		// caller makes later are seen by later expressions.
		_vars = var;
	}

	public BTVariables getVariables() {
		return _vars;
	}

	public BTVariables getConstants() {
		return _const;
	}

	/**
	 * Operators and functions pop operands from this stack and push results onto it; once execute
	 * returns null, it holds what the last statement left.
	 */
	public StackArray<BlockData> getStack() {
		return _data;
	}

	// public high level functions

	public String execute(String str, boolean skipExceptions) {
		// Returns null when the whole string was evaluated, otherwise the message of the exception
		// that stopped it; computed values stay on _data and in the variables. With
		// skipExceptions, a TYPE_LOCAL error skips to just past the next top-level ';', so "x=1/0;
		// y=2" still stores y and returns null. A TYPE_COMMON error, any other exception, or an
		// error with no ';' after it ends the run at once.
		String res = null;
		int pos = 0;
		while (pos < str.length()) {
			try {
				// Each statement starts from empty stacks, so anything a failed statement left
				// behind is discarded.
				_data.clear();
				_cmd.clear();
				// calculate returns the position past the statement's terminator; when it throws,
				// pos keeps the statement's start, which is where the skip below searches from.
				pos = calculate(str, pos);
			} catch (BTMathException e) {
				if (skipExceptions && e.GetType() == BTMathException.TYPE_LOCAL) {
					// getCharPos ignores a ';' inside quotes or brackets, and the character after
					// the one it finds starts the next statement.
					pos = getCharPos(str, ';', pos);
					if (pos >= 0)
						++pos;
					else {
						res = e.getMessage();
						break;
					}
				} else {
					res = e.getMessage();
					break;
				}
			} catch (Exception e) {
				// Runtime exceptions, such as the NumberFormatException that Double.valueOf throws
				// for a lone ".", are never skipped.
				res = e.getMessage();
				break;
			}
		}
		return res;
	}

	// internal private functions

	private int getCharPos(String str, char cc, int startPos) {
		// Finds the first cc at or after startPos that lies outside quotes with every bracket
		// depth at zero. It returns the index, or -1 when there is none or when a closing bracket
		// appears without a matching opener. In "f(a;b);c", searching from 0 for ';' passes over
		// the ';' at depth one and returns 6.
		int pp = startPos;
		// nesting[0] is the in-quote flag; nesting[1], nesting[2] and nesting[3] are the depths of
		// (), [] and {}.
		int[] nesting = new int[4];
		while (pp < str.length()) {
			char ch = str.charAt(pp++);
			if (ch == '"') {
				// A quote toggles the flag and is never matched itself, so a search for '"' always
				// gives -1.
				nesting[0] = (nesting[0] > 0 ? 0 : 1);
			} else if (ch == cc && nesting[0] == 0 && nesting[1] == 0
					&& nesting[2] == 0 && nesting[3] == 0) {
				// pp has already moved past ch. This test comes before the bracket cases, so when
				// cc is itself a bracket, such as the '}' the if function looks for, a top-level
				// one is returned before its depth changes.
				return pp - 1;
			} else if (ch == '(') {
				++nesting[1];
			} else if (ch == ')') {
				--nesting[1];
				// A closer with no opener after startPos stops the search with -1 instead of
				// reading past it.
				if (nesting[1] < 0)
					return -1;
			} else if (ch == '[') {
				++nesting[2];
			} else if (ch == ']') {
				--nesting[2];
				if (nesting[2] < 0)
					return -1;
			} else if (ch == '{') {
				++nesting[3];
			} else if (ch == '}') {
				--nesting[3];
				if (nesting[3] < 0)
					return -1;
			}
		}
		// The end of the text also gives -1, even with brackets still open.
		return -1;
	}

	/**
	 * A token or stack value: data holds a String for strings, names and operator symbols, and a
	 * Double for numbers. A name keeps only its text and is resolved against the tables when an
	 * operator or function uses it. pos is where readNext stopped; blocks built elsewhere carry 0.
	 */
	private class BlockData {
		/**
		 * readNext returns all four kinds, but only strings, numbers and names are pushed onto
		 * _data.
		 */
		public static final int TYPE_OPERATOR = 0;
		public static final int TYPE_STRING = 1;
		public static final int TYPE_NUMBER = 2;
		public static final int TYPE_KEYWORD = 3;

		public BlockData(int _type, Object _data, int _pos) {
			type = _type;
			data = _data;
			pos = _pos;
		}

		int type = -1;
		Object data = null;
		/**
		 * Read only by calculate, to continue after the token.
		 */
		int pos = 0;

		public int getType() {
			return type;
		}

		public int getPos() {
			return pos;
		}

		public Object getData() {
			return data;
		}
	}

	/**
	 * Reads one token at pos and returns it with pos set just past it, or null when only
	 * whitespace remains. The first character picks the kind: a quote, a digit or dot, a letter or
	 * '_', or anything else as an operator.
	 */
	private BlockData readNext(String str, int pos) {
		// Every character up to and including the space, tabs and newlines among them, counts as
		// whitespace.
		while (pos < str.length() && str.charAt(pos) <= ' ')
			// skip whitespaces
			++pos;
		if (pos < str.length()) {
			char cc = str.charAt(pos);
			// No escapes: the string runs to the next quote, which is consumed, or to the end of
			// the text when none follows.
			if (cc == '"') // it is string
			{
				String part = "";
				++pos;
				while (pos < str.length()) {
					cc = str.charAt(pos++);
					if (cc == '\"')
						break;
					part += cc;
				}
				return new BlockData(BlockData.TYPE_STRING, part, pos);
			} else if ((cc >= '0') && (cc <= '9')
					|| cc == '.') // it is number
			{
				String part = "";
				// At most one dot: a second dot ends the number before it, so "1.2.3" gives 1.2
				// and leaves ".3" for the next read. A leading dot is kept, so ".5" gives 0.5.
				boolean wasDot = false;
				if (cc == '.')
					wasDot = true;
				part = String.valueOf(cc);
				++pos;
				while (pos < str.length()) {
					cc = str.charAt(pos);
					if ((cc >= '0') && (cc <= '9') || cc == '.') {
						if (cc == '.' && wasDot)
							return new BlockData(BlockData.TYPE_NUMBER, Double
									.valueOf(part), pos);
						part += cc;
						++pos;
						if (cc == '.')
							wasDot = true;
					} else
						break;
				}
				return new BlockData(BlockData.TYPE_NUMBER, Double.valueOf(part), pos);
			} else if (cc >= 'A' && cc <= 'Z' || cc >= 'a' && cc <= 'z'
					|| cc == '_') // it is variable
			{
				// Names use only ASCII letters, digits and '_', and cannot start with a digit,
				// because digits go to the number branch first.
				String part = String.valueOf(cc);
				++pos;
				while (pos < str.length()) {
					cc = str.charAt(pos);
					if (cc >= 'A' && cc <= 'Z' || cc >= 'a' && cc <= 'z'
							|| cc >= '0' && cc <= '9' || cc == '_') {
						part += cc;
						++pos;
					} else
						break;
				}
				return new BlockData(BlockData.TYPE_KEYWORD, part, pos);
			} else {
				// Takes this character, then extends over symbol characters until it meets a
				// letter, digit, '_', '.', quote, parenthesis, space, ',' or ';'.
				String part = String.valueOf(cc);
				++pos;
				while (pos < str.length()) {
					cc = str.charAt(pos);
					if (cc >= 'A' && cc <= 'Z' || cc >= 'a' && cc <= 'z'
							|| cc >= '0' && cc <= '9' || cc == '_' || cc == '.'
							|| cc == '"' || cc == '(' || cc == ')' || cc == ' '
							|| cc == ',' || cc == ';')
						break;
					else {
						++pos;
						part += cc;
					}
				}
				// Shortens from the right until the text is a registered operator, stepping pos
				// back for each dropped character. "+-2" collects "+-", which is not registered,
				// so this returns "+" and leaves "-2". One character always remains, registered or
				// not, and calculate rejects unknown ones.
				while (part.length() > 1 && !_operators.containsKey(part)) {
					part = part.substring(0, part.length() - 1);
					--pos;
				}
				return new BlockData(BlockData.TYPE_OPERATOR, part, pos);
			}
		} else
			return null;
	}

	/**
	 * Applies every operator above upToCmd, newest first. upToCmd is handed to each operator so
	 * that one which queues another, as '-' queues '+', stays within the same floor; the size is
	 * re-read on each pass, so those queued operators are applied as well.
	 */
	public void processCmdStack(int upToCmd) throws BTMathException {
		while (_cmd.size() > upToCmd) {
			BTOperator op = (BTOperator) _cmd.pop();
			op.apply(this, upToCmd);
		}
	}

	/**
	 * Before pushing op, applies waiting operators whose level is at least op's. In "2*3+4" the
	 * '+' first applies '*' for 6, and the end gives 10; in "2+3*4" the '*' (25) outranks '+' (20)
	 * and goes on top, giving 14. Entries at or below minCmdLen belong to an enclosing expression
	 * and are never touched.
	 */
	public void addToCmdStack(BTOperator op, int minCmdLen)
			throws BTMathException {
		if (_cmd.size() > minCmdLen) {
			while (_cmd.size() > minCmdLen) {
				BTOperator opPrev = (BTOperator) _cmd.pop();
				// Using <= makes equal levels group from the left: "8/4/2" is (8/4)/2 = 1, whereas
				// with < it would be 8/(4/2) = 4.
				if (op.getLevel() <= opPrev.getLevel()) {
					// Applying can itself push onto _cmd, as '-' does, and the loop then treats
					// that entry like any other waiting operator.
					opPrev.apply(this, minCmdLen);
				} else {
					_cmd.push(opPrev);
					break;
				}
			}
			_cmd.push(op);
		} else {
			_cmd.push(op);
		}
	}

	/**
	 * Evaluates one expression starting at pos and leaves its value on _data. It returns the
	 * position just past the ',', ';', ')' or '}' that ended it, or the text length. Groups,
	 * function arguments and if bodies each run in a nested call.
	 */
	public int calculate(String sMath, int pos) throws BTMathException {
		
		// Entries below this size belong to callers. In "2*(3+4)" the '*' stays waiting while the
		// nested call for the group adds and applies its '+', and 2*7 = 14 follows at the end.
		int startCmdStackSize = _cmd.size();

		// 1 means a value is expected next; 2 means a value was just read, so an operator or
		// terminator is expected. The checks below reject two values in a row and an operator
		// where a value belongs.
		int stepType = 1;

		while (pos < sMath.length()) {
			char cc = sMath.charAt(pos);
			if (cc <= ' ') {
				++pos;
				continue;
			} else if (cc == ',' || cc == ';') {
				++pos;
				break;
			} else if (cc == ')' || cc == '}') {
				++pos;
				break;
			} else if (cc == '(') {
				// A group right after a value is refused with TYPE_COMMON, unlike the other errors
				// here, so execute stops on it even when skipping errors.
				if (stepType == 2)
					throw new BTMathException("Missed operator at pos "
							+ Integer.toString(pos), BTMathException.TYPE_COMMON);
				++pos;
				// The nested call consumes everything through the group's closing ')' and leaves
				// its value on _data, so the group counts as a value.
				pos = calculate(sMath, pos);
				stepType = 2;
				continue;
			}

			// Kept for the error messages, which report where the token began.
			int oldPos = pos;

			BlockData next = readNext(sMath, pos);

			if (next != null) {
				pos = next.getPos();

				if (next.getType() == BlockData.TYPE_STRING
						|| next.getType() == BlockData.TYPE_NUMBER) {
					// A literal right after a value, as in "2 3", is rejected.
					if (stepType == 2)
						throw new BTMathException("Missed operator at pos "
								+ Integer.toString(oldPos), BTMathException.TYPE_LOCAL);
					_data.push(next);
					stepType = 2;
				} else if (next.getType() == BlockData.TYPE_KEYWORD) {
					if (stepType == 2)
						throw new BTMathException("Missed operator at pos "
								+ Integer.toString(oldPos), BTMathException.TYPE_LOCAL);
					String str = (String) next.getData();
					// Only a '(' directly after the name makes a call; in "sin (x)" sin is pushed
					// as a name, and the '(' then fails with Missed operator.
					if(pos <sMath.length())
						cc = sMath.charAt(pos);
					else
						cc = 0;
					if (cc == '(') {
						// A name in call position must be a registered function; variables cannot
						// be called.
						if (!_functions.containsKey(str))
							throw new BTMathException("Undefined function "
									+ str + " at " + Integer.toString(oldPos), BTMathException.TYPE_LOCAL);
						// Each argument is evaluated by its own nested calculate, which stops
						// after the ',' or ')' that ends it at its level; a function without
						// arguments still takes one call, to consume the ')'. The function then
						// pops its operands and returns the position to continue from.
						BTFunction func = _functions.get(str);
						pos = pos + 1;
						for (int arg = 0; arg < Math.max(1, func.getNumArguments()); arg++)
							pos = calculate(sMath, pos);
						// The if function returns a new position to jump over its braces; the
						// others return pos unchanged.
						pos = func.apply(this, sMath, pos);
					} else {
						// The name is pushed unresolved; operators and functions look it up when
						// they apply, which lets '=' receive the name itself instead of its old
						// value.
						_data.push(new BlockData(BlockData.TYPE_KEYWORD, str, 0));
					}
					stepType = 2;
				} else if (next.getType() == BlockData.TYPE_OPERATOR) {
					// Where a value belongs, only '-' is accepted; "*3" or "2+*3" fail with Missed
					// value.
					if (stepType == 1) {
						// A leading '-' becomes a multiplication by -1, so "-2+5" evaluates as
						// (-1*2)+5 = 3. The '*' is pushed without applying the pending operators,
						// so "8/-2" is 8/(-1*2) = -4. stepType stays 1, so a value must follow.
						if (((String) next.getData()).contentEquals("-")) {
							_data.push(new BlockData(BlockData.TYPE_NUMBER, -1.0, 0));
							_cmd.push(_operators.get("*"));
						}
						else
							throw new BTMathException("Missed value at pos "
									+ Integer.toString(oldPos), BTMathException.TYPE_LOCAL);
					}
					else {
						String str = (String) next.getData();
						// Single unregistered symbols that readNext gave back are rejected here.
						if (!_operators.containsKey(str))
							throw new BTMathException("Undefined operator "
									+ str + " at " + Integer.toString(oldPos), BTMathException.TYPE_LOCAL);
						// This call's start size is the floor, so operators of enclosing calls are
						// left waiting.
						addToCmdStack(_operators.get(str), startCmdStackSize);
						stepType = 1; //next step could start with -operator
					}
				}
			} else
				break;
		}
		// Reached at a terminator or at the end of the text; everything this call queued is
		// applied before the caller continues.
		processCmdStack(startCmdStackSize);
		return pos;
	}

	/**
	 * Strings and numbers always count; a name counts when either table has it, whatever its kind.
	 * null and operator blocks do not count.
	 */
	public boolean isValueDefined(BlockData obj) {
		if (obj == null)
			return false;
		if (obj.getType() == BlockData.TYPE_STRING || obj.getType() == BlockData.TYPE_NUMBER)
			return true;
		else if (obj.getType() == BlockData.TYPE_KEYWORD) {
			if (getVariables().containsKey((String) obj.getData()))
				return true;
			if (getConstants().containsKey((String) obj.getData()))
				return true;
		}
		return false;
	}

	/**
	 * Variables are checked before constants. Numbers are never reported as strings here, although
	 * getValueAsString can render them.
	 */
	public boolean isValueTypeString(BlockData obj) {
		if (obj == null)
			return false;
		if (obj.getType() == BlockData.TYPE_STRING)
			return true;
		else if (obj.getType() == BlockData.TYPE_KEYWORD) {
			if (getVariables().isStringValue((String) obj.getData()))
				return true;
			if (getConstants().isStringValue((String) obj.getData()))
				return true;
		}
		return false;
	}

	/**
	 * True for a literal number or for a name that holds a number in either table.
	 */
	public boolean isValueTypeDouble(BlockData obj) {
		if (obj == null)
			return false;
		if (obj.getType() == BlockData.TYPE_NUMBER)
			return true;
		else if (obj.getType() == BlockData.TYPE_KEYWORD) {
			if (getVariables().isNumberValue((String) obj.getData()))
				return true;
			if (getConstants().isNumberValue((String) obj.getData()))
				return true;
		}
		return false;
	}

	/**
	 * Returns null for strings and for names that neither table holds as a number; callers test
	 * isValueTypeDouble first.
	 */
	public Double getValueAsDouble(BlockData obj) {
		if (obj == null)
			return null;
		if (obj.getType() == BlockData.TYPE_NUMBER)
			return (Double) obj.getData();
		else if (obj.getType() == BlockData.TYPE_KEYWORD) {
			if (getVariables().isNumberValue((String) obj.getData()))
				return (Double) getVariables().get((String) obj.getData());
			if (getConstants().isNumberValue((String) obj.getData()))
				return (Double) getConstants().get((String) obj.getData());
		}
		return null;
	}

	/**
	 * A number gives its Double text, so "a" + 1 is "a1.0" and "1.0" == 1 holds.
	 */
	public String getValueAsString(BlockData obj) {
		if (obj == null)
			return null;
		if (obj.getType() == BlockData.TYPE_STRING)
			return (String) obj.getData();
		else if (obj.getType() == BlockData.TYPE_KEYWORD) {
			if (getVariables().isStringValue((String) obj.getData()))
				return (String) getVariables().get((String) obj.getData());
			if (getConstants().isStringValue((String) obj.getData()))
				return (String) getConstants().get((String) obj.getData());
		}
		// Numbers fall through to here and are rendered as text; a name holding neither kind gives
		// null.
		if (isValueTypeDouble(obj))
			return String.valueOf(getValueAsDouble(obj));
		return null;
	}

	/**
	 * Truth as "if" reads it: a number is true when non-zero and a string when non-empty.
	 */
	public boolean isValueTrue(BlockData obj) {
		// The number test comes first, so a zero number is false without reaching the string test.
		if (isValueTypeDouble(obj))
			return getValueAsDouble(obj).doubleValue() != 0;
		if (isValueTypeString(obj))
			return getValueAsString(obj).length() > 0;
		return false;
	}

	/**
	 * These are resolved after variables, so assigning e or pi with '=' creates a variable that
	 * hides the constant instead of changing it.
	 */
	private void initConstants() {
		_const.put("e", Math.E);
		_const.put("pi", Math.PI);
	}

	/**
	 * Each function pops the values calculate has just left for its arguments, checks them, and
	 * pushes one number; the count given to each BTFunction matches how many values its apply
	 * pops. Two-argument functions pop the second argument first because it was evaluated last.
	 */
	protected void initDefaultFunctions() {
		// Takes radians, as Math.cos does: cos(pi) gives -1.0.
		_functions.put("cos", new BTFunction("cos", 1) {

			@Override
			public int apply(BTMath math, String str, int pos)
					throws BTMathException {
				// This value was left by the single nested calculate run for the argument; a name
				// here is resolved through both tables.
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"The argument for cos not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeDouble(val1))
					throw new BTMathException(
							"The argument for cos function should be number", BTMathException.TYPE_LOCAL);
				Double v1 = math.getValueAsDouble(val1);
				math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, Math.cos(v1), 0));
				return pos;
			}
		});

		// Radians: sin(pi/2) gives 1.0.
		_functions.put("sin", new BTFunction("sin", 1) {

			@Override
			public int apply(BTMath math, String str, int pos)
					throws BTMathException {
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"The argument for sin not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeDouble(val1))
					throw new BTMathException(
							"The argument for sin function should be number", BTMathException.TYPE_LOCAL);
				Double v1 = math.getValueAsDouble(val1);
				math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, Math.sin(v1), 0));
				return pos;
			}
		});

		// Radians; near odd multiples of pi/2 the result is a very large number rather than an
		// error.
		_functions.put("tan", new BTFunction("tan", 1) {

			@Override
			public int apply(BTMath math, String str, int pos)
					throws BTMathException {
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"The argument for tan not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeDouble(val1))
					throw new BTMathException(
							"The argument for tan function should be number", BTMathException.TYPE_LOCAL);
				Double v1 = math.getValueAsDouble(val1);
				math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, Math.tan(v1), 0));
				return pos;
			}
		});

		// Returns radians from 0 to pi; input outside -1 to 1 gives NaN rather than an exception.
		_functions.put("acos", new BTFunction("acos", 1) {

			@Override
			public int apply(BTMath math, String str, int pos)
					throws BTMathException {
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"The argument for acos not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeDouble(val1))
					throw new BTMathException(
							"The argument for acos function should be number", BTMathException.TYPE_LOCAL);
				Double v1 = math.getValueAsDouble(val1);
				math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, Math.acos(v1), 0));
				return pos;
			}
		});

		// Returns radians from -pi/2 to pi/2; input outside -1 to 1 gives NaN.
		_functions.put("asin", new BTFunction("asin", 1) {

			@Override
			public int apply(BTMath math, String str, int pos)
					throws BTMathException {
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"The argument for asin not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeDouble(val1))
					throw new BTMathException(
							"The argument for asin function should be number", BTMathException.TYPE_LOCAL);
				Double v1 = math.getValueAsDouble(val1);
				math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, Math.asin(v1), 0));
				return pos;
			}
		});

		// Returns radians from -pi/2 to pi/2 for any number.
		_functions.put("atan", new BTFunction("atan", 1) {

			@Override
			public int apply(BTMath math, String str, int pos)
					throws BTMathException {
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"The argument for atan not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeDouble(val1))
					throw new BTMathException(
							"The argument for atan function should be number", BTMathException.TYPE_LOCAL);
				Double v1 = math.getValueAsDouble(val1);
				math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, Math.atan(v1), 0));
				return pos;
			}
		});

		// abs(-3) gives 3.0.
		_functions.put("abs", new BTFunction("abs", 1) {

			@Override
			public int apply(BTMath math, String str, int pos)
					throws BTMathException {
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"The argument for abs not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeDouble(val1))
					throw new BTMathException(
							"The argument for abs function should be number", BTMathException.TYPE_LOCAL);
				Double v1 = math.getValueAsDouble(val1);
				math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, Math.abs(v1), 0));
				return pos;
			}
		});

		// exp(1) equals the constant e; large arguments give Infinity rather than an error.
		_functions.put("exp", new BTFunction("exp", 1) {

			@Override
			public int apply(BTMath math, String str, int pos)
					throws BTMathException {
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"The argument for exp not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeDouble(val1))
					throw new BTMathException(
							"The argument for exp function should be number", BTMathException.TYPE_LOCAL);
				Double v1 = math.getValueAsDouble(val1);
				math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, Math.exp(v1), 0));
				return pos;
			}
		});

		// Natural logarithm: log(e) is 1.0, log(0) is -Infinity and negative input gives NaN, none
		// of them an error.
		_functions.put("log", new BTFunction("log", 1) {

			@Override
			public int apply(BTMath math, String str, int pos)
					throws BTMathException {
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"The argument for log not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeDouble(val1))
					throw new BTMathException(
							"The argument for log function should be number", BTMathException.TYPE_LOCAL);
				Double v1 = math.getValueAsDouble(val1);
				math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, Math.log(v1), 0));
				return pos;
			}
		});

		// Base ten: log10(1000) gives 3.0, with the same zero and negative results as log.
		_functions.put("log10", new BTFunction("log10", 1) {

			@Override
			public int apply(BTMath math, String str, int pos)
					throws BTMathException {
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"The argument for log10 not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeDouble(val1))
					throw new BTMathException(
							"The argument for log10 function should be number", BTMathException.TYPE_LOCAL);
				Double v1 = math.getValueAsDouble(val1);
				math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, Math.log10(v1), 0));
				return pos;
			}
		});

		// Rounds toward negative infinity: floor(-1.5) gives -2.0.
		_functions.put("floor", new BTFunction("floor", 1) {

			@Override
			public int apply(BTMath math, String str, int pos)
					throws BTMathException {
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"The argument for floor not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeDouble(val1))
					throw new BTMathException(
							"The argument for floor function should be number", BTMathException.TYPE_LOCAL);
				Double v1 = math.getValueAsDouble(val1);
				math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, Math.floor(v1), 0));
				return pos;
			}
		});

		// Math.round returns a long, which is cast back to double. Halves round up, so round(2.5)
		// is 3.0 and round(-2.5) is -2.0.
		_functions.put("round", new BTFunction("round", 1) {

			@Override
			public int apply(BTMath math, String str, int pos)
					throws BTMathException {
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"The argument for round not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeDouble(val1))
					throw new BTMathException(
							"The argument for round function should be number", BTMathException.TYPE_LOCAL);
				Double v1 = math.getValueAsDouble(val1);
				math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, (double)Math.round(v1), 0));
				return pos;
			}
		});

		// max(3, 7) pops 7 into val2 and then 3 into val1, matching argument order.
		_functions.put("max", new BTFunction("max", 2) {

			@Override
			public int apply(BTMath math, String str, int pos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"First argument for max not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Second argument for max not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeDouble(val1)
						|| !math.isValueTypeDouble(val2))
					throw new BTMathException(
							"The arguments for max function should be numbers", BTMathException.TYPE_LOCAL);
				Double v2 = math.getValueAsDouble(val2);
				Double v1 = math.getValueAsDouble(val1);
				math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, Math.max(v1, v2), 0));
				return pos;
			}
		});

		// Same operand order as max; min(3, 7) gives 3.0.
		_functions.put("min", new BTFunction("min", 2) {

			@Override
			public int apply(BTMath math, String str, int pos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"First argument for min not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Second argument for min not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeDouble(val1)
						|| !math.isValueTypeDouble(val2))
					throw new BTMathException(
							"The arguments for min function should be numbers", BTMathException.TYPE_LOCAL);
				Double v2 = math.getValueAsDouble(val2);
				Double v1 = math.getValueAsDouble(val1);
				math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, Math.min(v1, v2), 0));
				return pos;
			}
		});

		// Negative input gives NaN rather than an error.
		_functions.put("sqrt", new BTFunction("sqrt", 1) {

			@Override
			public int apply(BTMath math, String str, int pos)
					throws BTMathException {
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"The argument for sqrt not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeDouble(val1))
					throw new BTMathException(
							"The argument for sqrt function should be number", BTMathException.TYPE_LOCAL);
				Double v1 = math.getValueAsDouble(val1);
				math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, Math.sqrt(v1), 0));
				return pos;
			}
		});

		// Operand order matters: pow(2, 10) pops 10 as the exponent and gives 1024.0.
		_functions.put("pow", new BTFunction("pow", 2) {

			@Override
			public int apply(BTMath math, String str, int pos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"First argument for pow not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Second argument for pow not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeDouble(val1)
						|| !math.isValueTypeDouble(val2))
					throw new BTMathException(
							"The arguments for pow function should be numbers", BTMathException.TYPE_LOCAL);
				Double v2 = math.getValueAsDouble(val2);
				Double v1 = math.getValueAsDouble(val1);
				math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, Math.pow(v1, v2), 0));
				return pos;
			}
		});

		// Takes no value, yet calculate still runs one nested call to consume the ')', so rand()
		// works; results lie in [0, 1).
		_functions.put("rand", new BTFunction("rand", 0) {

			@Override
			public int apply(BTMath math, String str, int pos)
					throws BTMathException {
				math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, Math.random(), 0));
				return pos;
			}
		});

		// Runs its braced body only when the condition holds, and returns a position that lets the
		// calling calculate end on the body's '}'. For "if(x>1){y=2}" the condition is the single
		// argument, the body runs in a nested calculate from just after '{', and the '}' index
		// comes back for the caller to consume. A non-zero number or a non-empty string counts as
		// true; otherwise the body is skipped by finding its matching '}'.
		_functions.put("if", new BTFunction("if", 1) {

			@Override
			public int apply(BTMath math, String str, int pos)
					throws BTMathException {
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"The argument for if not defined", BTMathException.TYPE_LOCAL);
				if (math.isValueTypeDouble(val1)) {
					Double v1 = math.getValueAsDouble(val1);
					if (v1.doubleValue() != 0) {
						// find pos of {
						int i = math.getCharPos(str, '{', pos);
						// pos is just past the condition's ')', so the first top-level '{' after
						// it opens the body.
						if (i >= 0)
							// execute calculate from this pos
							i = math.calculate(str, i+1);
						// calculate returned past the terminator that ended the body; one step
						// back lands on that terminator, so the caller's loop consumes it and ends
						// the statement.
						return i - 1;
					}
				}
				// A zero number is not a string, so it fails this test too and reaches the skip
				// below.
				if (math.isValueTypeString(val1)) {
					String v1 = math.getValueAsString(val1);
					if (v1 != null && v1.length() > 0) {
						// find pos of {
						int i = math.getCharPos(str, '{', pos);
						if (i >= 0)
							// execute calculate from this pos
							i = math.calculate(str, i+1);
						return i - 1;
					}
				}
				// False condition: find the body's '{', then its '}' from just after it. Braces
				// nested in the body raise the depth, so only the matching one is found.
				int i = math.getCharPos(str, '{', pos);
				if (i >= 0)
					i = math.getCharPos(str, '}', i + 1);
				if (i >= 0) {
					// The '}' index lets the caller consume it and finish the statement, as in the
					// true case.
					return i;
				} else {
					return -1;
				}
			}
		});
	}

	/**
	 * Ranked by the number given to each BTOperator: '=' 1, '||' and '&&' 10, comparisons 15, '+'
	 * and '-' 20, '*' and '/' 25, '++' and '--' 100, '|', '&' and '^' 105, shifts 110 and '%' 115.
	 * Bit and remainder operators therefore bind tighter than arithmetic: "1+2|4" is 1+(2|4) = 7
	 * and "2*7%4" is 2*(7%4) = 6. Binary operators pop their right operand first because it was
	 * pushed last.
	 */
	protected void initDefaultOperators() {
		// Lowest level, so the right side finishes first: in "x = 2+3" the '+' is applied before
		// '='. The left operand must be an unresolved name, and that name is pushed back as the
		// result, so the statement's value reads the variable just stored.
		_operators.put("=", new BTOperator("=", 1) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (val1.getType() != BlockData.TYPE_KEYWORD)
					throw new BTMathException(
							"Only varibale can save result", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Value for operator = not defined", BTMathException.TYPE_LOCAL);
				String vn = (String) val1.getData();
				if (math.isValueTypeString(val2)) {
					String v1 = math.getValueAsString(val2);
					// getValueAsString has already resolved any name or constant, so the variable
					// receives the text itself.
					math.getVariables().put(vn, v1);
					math.getStack().push(new BlockData(BlockData.TYPE_KEYWORD, vn, 0));
				} else if (math.isValueTypeDouble(val2)) {
					Double v1 = math.getValueAsDouble(val2);
					math.getVariables().put(vn, v1);
					math.getStack().push(new BlockData(BlockData.TYPE_KEYWORD, vn, 0));
				} else
					throw new BTMathException("Unknown value type", BTMathException.TYPE_LOCAL);
			}
		});

		// Both sides were evaluated before this runs, so there is no short-circuit; truth follows
		// isValueTrue, and the result is 1.0 or 0.0. Because it shares level 10 with '&&', "a || b
		// && c" groups as (a || b) && c.
		_operators.put("||", new BTOperator("||", 10) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"First value for operator || not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Second value for operator || not defined", BTMathException.TYPE_LOCAL);
				if (math.isValueTrue(val1) || math.isValueTrue(val2))
					math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 1.0, 0));
				else
					math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 0.0, 0));
			}
		});

		// Gives 1.0 only when both sides are true: 1 && "x" gives 1.0, and 1 && 0 gives 0.0.
		_operators.put("&&", new BTOperator("&&", 10) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"First value for operator && not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Second value for operator && not defined", BTMathException.TYPE_LOCAL);
				if (math.isValueTrue(val1) && math.isValueTrue(val2))
					math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 1.0, 0));
				else
					math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 0.0, 0));
			}
		});

		// A string on either side makes this a text comparison with numbers in Double form, so 1
		// == "1" is 0.0. Two numbers compare as doubles, and any other pairing is an error.
		_operators.put("==", new BTOperator("==", 15) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"Fist value for operator == not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Second value for operator == not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeString(val1)
						&& !math.isValueTypeString(val2)) {
					if (math.isValueTypeDouble(val1)
							&& math.isValueTypeDouble(val2)) {
						Double v2 = math.getValueAsDouble(val2);
						Double v1 = math.getValueAsDouble(val1);
						if (v1.doubleValue() == v2.doubleValue())
							math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 1.0, 0));
						else
							math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 0.0, 0));
					} else
						throw new BTMathException("Unknown type", BTMathException.TYPE_LOCAL);
				} else {
					String s2 = math.getValueAsString(val2);
					String s1 = math.getValueAsString(val1);
					if (s1.contentEquals(s2))
						math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 1.0, 0));
					else
						math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 0.0, 0));
				}
			}
		});

		// Text order is String.compareTo, character by character: 10 >= "9" compares "10.0" with
		// "9" and gives 0.0.
		_operators.put(">=", new BTOperator(">=", 15) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"Fist value for operator >= not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Second value for operator >= not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeString(val1)
						&& !math.isValueTypeString(val2)) {
					if (math.isValueTypeDouble(val1)
							&& math.isValueTypeDouble(val2)) {
						Double v2 = math.getValueAsDouble(val2);
						Double v1 = math.getValueAsDouble(val1);
						if (v1 >= v2)
							math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 1.0, 0));
						else
							math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 0.0, 0));
					} else
						throw new BTMathException("Unknown type", BTMathException.TYPE_LOCAL);
				} else {
					String s2 = math.getValueAsString(val2);
					String s1 = math.getValueAsString(val1);
					if (s1.compareTo(s2) >= 0)
						math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 1.0, 0));
					else
						math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 0.0, 0));
				}
			}
		});

		// Numbers compare after unboxing, so a NaN on either side gives 0.0.
		_operators.put("<=", new BTOperator("<=", 15) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"Fist value for operator <= not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Second value for operator <= not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeString(val1)
						&& !math.isValueTypeString(val2)) {
					if (math.isValueTypeDouble(val1)
							&& math.isValueTypeDouble(val2)) {
						Double v2 = math.getValueAsDouble(val2);
						Double v1 = math.getValueAsDouble(val1);
						if (v1 <= v2)
							math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 1.0, 0));
						else
							math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 0.0, 0));
					} else
						throw new BTMathException("Unknown type", BTMathException.TYPE_LOCAL);
				} else {
					String s2 = math.getValueAsString(val2);
					String s1 = math.getValueAsString(val1);
					if (s1.compareTo(s2) <= 0)
						math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 1.0, 0));
					else
						math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 0.0, 0));
				}
			}
		});

		// Two numbers compare as doubles, so NaN != NaN gives 1.0, while == gives 0.0 for the same
		// pair.
		_operators.put("!=", new BTOperator("!=", 15) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"Fist value for operator != not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Second value for operator != not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeString(val1)
						&& !math.isValueTypeString(val2)) {
					if (math.isValueTypeDouble(val1)
							&& math.isValueTypeDouble(val2)) {
						Double v2 = math.getValueAsDouble(val2);
						Double v1 = math.getValueAsDouble(val1);
						if (v1.doubleValue() != v2.doubleValue())
							math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 1.0, 0));
						else
							math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 0.0, 0));
					} else
						throw new BTMathException("Unknown type", BTMathException.TYPE_LOCAL);
				} else {
					String s2 = math.getValueAsString(val2);
					String s1 = math.getValueAsString(val1);
					if (s1.compareTo(s2) != 0)
						math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 1.0, 0));
					else
						math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 0.0, 0));
				}
			}
		});

		// Text order decides when either side is a string: "b" > "abc" gives 1.0.
		_operators.put(">", new BTOperator(">", 15) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"Fist value for operator > not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Second value for operator > not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeString(val1)
						&& !math.isValueTypeString(val2)) {
					if (math.isValueTypeDouble(val1)
							&& math.isValueTypeDouble(val2)) {
						Double v2 = math.getValueAsDouble(val2);
						Double v1 = math.getValueAsDouble(val1);
						if (v1 > v2)
							math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 1.0, 0));
						else
							math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 0.0, 0));
					} else
						throw new BTMathException("Unknown type", BTMathException.TYPE_LOCAL);
				} else {
					String s2 = math.getValueAsString(val2);
					String s1 = math.getValueAsString(val1);
					if (s1.compareTo(s2) > 0)
						math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 1.0, 0));
					else
						math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 0.0, 0));
				}
			}
		});

		// 2 < 10 is 1.0, but 2 < "10" compares "2.0" with "10" and gives 0.0.
		_operators.put("<", new BTOperator("<", 15) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"Fist value for operator < not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Second value for operator < not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeString(val1)
						&& !math.isValueTypeString(val2)) {
					if (math.isValueTypeDouble(val1)
							&& math.isValueTypeDouble(val2)) {
						Double v2 = math.getValueAsDouble(val2);
						Double v1 = math.getValueAsDouble(val1);
						if (v1 < v2)
							math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 1.0, 0));
						else
							math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 0.0, 0));
					} else
						throw new BTMathException("Unknown type", BTMathException.TYPE_LOCAL);
				} else {
					String s2 = math.getValueAsString(val2);
					String s1 = math.getValueAsString(val1);
					if (s1.compareTo(s2) < 0)
						math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 1.0, 0));
					else
						math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, 0.0, 0));
				}
			}
		});

		// Adds two numbers, or joins text when either side is a string. Equal levels apply left to
		// right, so "n=" + 2 + 3 gives "n=2.03.0", while 2 + 3 + "x" gives "5.0x".
		_operators.put("+", new BTOperator("+", 20) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"Fist value for operator + not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Second value for operator + not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueTypeString(val1)
						&& !math.isValueTypeString(val2)) {
					if (math.isValueTypeDouble(val1)
							&& math.isValueTypeDouble(val2)) {
						Double v2 = math.getValueAsDouble(val2);
						Double v1 = math.getValueAsDouble(val1);
						math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, v1 + v2, 0));
					} else
						throw new BTMathException("Unknown type", BTMathException.TYPE_LOCAL);
				} else {
					String s2 = math.getValueAsString(val2);
					String s1 = math.getValueAsString(val1);
					math.getStack().push(new BlockData(BlockData.TYPE_STRING, s1 + s2, 0));
				}
			}
		});

		// Runs only after its right operand is on the stack. It pops that value alone, negates it,
		// and queues a '+' within the same floor, leaving the left operand below. So a - b becomes
		// a + (-b), and "8-2-1" is (8 + -2) + -1 = 5. A string as the popped operand is an error.
		_operators.put("-", new BTOperator("-", 20) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"The value for operator - not defined", BTMathException.TYPE_LOCAL);
				if (math.isValueTypeString(val1))
					throw new BTMathException(
							"Operator - not applicable to strings", BTMathException.TYPE_LOCAL);
				else if (math.isValueTypeDouble(val1)) {
					Double v1 = getValueAsDouble(val1);
					math.addToCmdStack(math._operators.get("+"), minCmdPos);
					// Pushed after the '+' is queued and on top of the left operand, so the '+'
					// pops it as its second operand.
					math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, -v1, 0));
				} else
					throw new BTMathException("Unknown type", BTMathException.TYPE_LOCAL);
			}
		});

		// Numbers only: a string on either side is an error, so "2" * 3 fails even though the text
		// is numeric.
		_operators.put("*", new BTOperator("*", 25) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"First value for operator * not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Second value for operator * not defined", BTMathException.TYPE_LOCAL);
				if (math.isValueTypeString(val1)
						|| math.isValueTypeString(val2))
					throw new BTMathException(
							"Operator * not applicable to strings", BTMathException.TYPE_LOCAL);
				else if (math.isValueTypeDouble(val1)
						&& math.isValueTypeDouble(val2)) {
					Double v2 = getValueAsDouble(val2);
					Double v1 = getValueAsDouble(val1);
					math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, v1 * v2, 0));
				} else
					throw new BTMathException("Unknown type", BTMathException.TYPE_LOCAL);
			}
		});

		// The zero test unboxes v2, so 0.0 and -0.0 are both refused; otherwise this is double
		// division, e.g. 7/2 = 3.5.
		_operators.put("/", new BTOperator("/", 25) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"First value for operator / not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Second value for operator / not defined", BTMathException.TYPE_LOCAL);
				if (math.isValueTypeString(val1)
						|| math.isValueTypeString(val2))
					throw new BTMathException(
							"Operator / not applicable to strings", BTMathException.TYPE_LOCAL);
				else if (math.isValueTypeDouble(val1)
						&& math.isValueTypeDouble(val2)) {
					Double v2 = math.getValueAsDouble(val2);
					Double v1 = math.getValueAsDouble(val1);
					if (v2 == 0)
						throw new BTMathException("Division by zero", BTMathException.TYPE_LOCAL);
					math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, v1 / v2, 0));
				} else
					throw new BTMathException("Unknown type", BTMathException.TYPE_LOCAL);
			}
		});

		// Pops one value and pushes it plus one as a plain number. A variable operand keeps its
		// stored value, so with x = 4, "x++" yields 5.0 and x stays 4.
		_operators.put("++", new BTOperator("++", 100) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"Value for operator ++ not defined", BTMathException.TYPE_LOCAL);
				if (math.isValueTypeString(val1))
					throw new BTMathException(
							"Operator ++ not applicable to string", BTMathException.TYPE_LOCAL);
				else if (math.isValueTypeDouble(val1)) {
					Double v1 = math.getValueAsDouble(val1);
					math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, v1 + 1, 0));
				} else
					throw new BTMathException("Unknown type", BTMathException.TYPE_LOCAL);
			}
		});

		// Same as '++' but subtracts one; nothing is written back.
		_operators.put("--", new BTOperator("--", 100) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"Value for operator -- not defined", BTMathException.TYPE_LOCAL);
				if (math.isValueTypeString(val1))
					throw new BTMathException(
							"Operator -- not applicable to string", BTMathException.TYPE_LOCAL);
				else if (math.isValueTypeDouble(val1)) {
					Double v1 = math.getValueAsDouble(val1);
					math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, v1 - 1, 0));
				} else
					throw new BTMathException("Unknown type", BTMathException.TYPE_LOCAL);
			}
		});

		// Both operands are first truncated toward zero by intValue, so 5.7 | 2 is 5 | 2 = 7.0;
		// values beyond the int range saturate, and NaN becomes 0.
		_operators.put("|", new BTOperator("|", 105) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"First value for operator | not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Second value for operator | not defined", BTMathException.TYPE_LOCAL);
				if (math.isValueTypeString(val1)
						|| math.isValueTypeString(val2))
					throw new BTMathException(
							"Operator | not applicable to strings", BTMathException.TYPE_LOCAL);
				else if (math.isValueTypeDouble(val1)
						&& math.isValueTypeDouble(val2)) {
					int v2 = getValueAsDouble(val2).intValue();
					int v1 = getValueAsDouble(val1).intValue();
					math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, (double)(v1 | v2), 0));
				} else
					throw new BTMathException("Unknown type", BTMathException.TYPE_LOCAL);
			}
		});

		// Same int truncation as '|': 6 & 3 gives 2.0.
		_operators.put("&", new BTOperator("&", 105) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"First value for operator & not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Second value for operator & not defined", BTMathException.TYPE_LOCAL);
				if (math.isValueTypeString(val1)
						|| math.isValueTypeString(val2))
					throw new BTMathException(
							"Operator & not applicable to strings", BTMathException.TYPE_LOCAL);
				else if (math.isValueTypeDouble(val1)
						&& math.isValueTypeDouble(val2)) {
					int v2 = getValueAsDouble(val2).intValue();
					int v1 = getValueAsDouble(val1).intValue();
					math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, (double)(v1 & v2), 0));
				} else
					throw new BTMathException("Unknown type", BTMathException.TYPE_LOCAL);
			}
		});

		// Bitwise exclusive or on truncated ints, not a power: 5 ^ 1 gives 4.0; pow computes
		// powers.
		_operators.put("^", new BTOperator("^", 105) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"First value for operator ^ not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Second value for operator ^ not defined", BTMathException.TYPE_LOCAL);
				if (math.isValueTypeString(val1)
						|| math.isValueTypeString(val2))
					throw new BTMathException(
							"Operator ^ not applicable to strings", BTMathException.TYPE_LOCAL);
				else if (math.isValueTypeDouble(val1)
						&& math.isValueTypeDouble(val2)) {
					int v2 = getValueAsDouble(val2).intValue();
					int v1 = getValueAsDouble(val1).intValue();
					math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, (double)(v1 ^ v2), 0));
				} else
					throw new BTMathException("Unknown type", BTMathException.TYPE_LOCAL);
			}
		});

		// Java masks an int shift count to its low five bits, so 1 << 33 gives 2.0.
		_operators.put("<<", new BTOperator("<<", 110) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"First value for operator << not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Second value for operator << not defined", BTMathException.TYPE_LOCAL);
				if (math.isValueTypeString(val1)
						|| math.isValueTypeString(val2))
					throw new BTMathException(
							"Operator << not applicable to strings", BTMathException.TYPE_LOCAL);
				else if (math.isValueTypeDouble(val1)
						&& math.isValueTypeDouble(val2)) {
					int v2 = getValueAsDouble(val2).intValue();
					int v1 = getValueAsDouble(val1).intValue();
					math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, (double)(v1 << v2), 0));
				} else
					throw new BTMathException("Unknown type", BTMathException.TYPE_LOCAL);
			}
		});

		// Sign-preserving shift: -8 >> 1 gives -4.0.
		_operators.put(">>", new BTOperator(">>", 110) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"First value for operator >> not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Second value for operator >> not defined", BTMathException.TYPE_LOCAL);
				if (math.isValueTypeString(val1)
						|| math.isValueTypeString(val2))
					throw new BTMathException(
							"Operator >> not applicable to strings", BTMathException.TYPE_LOCAL);
				else if (math.isValueTypeDouble(val1)
						&& math.isValueTypeDouble(val2)) {
					int v2 = getValueAsDouble(val2).intValue();
					int v1 = getValueAsDouble(val1).intValue();
					math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, (double)(v1 >> v2), 0));
				} else
					throw new BTMathException("Unknown type", BTMathException.TYPE_LOCAL);
			}
		});

		// Integer remainder after truncation, with the sign of the dividend: 7.9 % 2 is 7 % 2 =
		// 1.0. A divisor that truncates to zero, such as 0.5, raises Division by zero.
		_operators.put("%", new BTOperator("%", 115) {

			@Override
			public void apply(BTMath math, int minCmdPos)
					throws BTMathException {
				BlockData val2 = math.getStack().pop();
				BlockData val1 = math.getStack().pop();
				if (!math.isValueDefined(val1))
					throw new BTMathException(
							"First value for operator % not defined", BTMathException.TYPE_LOCAL);
				if (!math.isValueDefined(val2))
					throw new BTMathException(
							"Second value for operator % not defined", BTMathException.TYPE_LOCAL);
				if (math.isValueTypeString(val1)
						|| math.isValueTypeString(val2))
					throw new BTMathException(
							"Operator % not applicable to strings", BTMathException.TYPE_LOCAL);
				else if (math.isValueTypeDouble(val1)
						&& math.isValueTypeDouble(val2)) {
					int v2 = getValueAsDouble(val2).intValue();
					int v1 = getValueAsDouble(val1).intValue();
					if (v2 == 0)
						throw new BTMathException("Division by zero", BTMathException.TYPE_LOCAL);
					math.getStack().push(new BlockData(BlockData.TYPE_NUMBER, (double)(v1 % v2), 0));
				} else
					throw new BTMathException("Unknown type", BTMathException.TYPE_LOCAL);
			}
		});
	}
}
