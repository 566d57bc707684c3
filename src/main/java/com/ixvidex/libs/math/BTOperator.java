package com.ixvidex.libs.math;

/**
 * Base class for all Operators
 */

public abstract class BTOperator {
	protected final String sOperator;
	protected final int nLevel;

	/**
	 * The level is stored unchanged and read back through getLevel; neither field changes later.
	 */
	public BTOperator(String sOperatorName, int nLevel) {
		this.sOperator = sOperatorName;
		this.nLevel = nLevel;
	}

	public int getLevel() {
		return nLevel;
	}

	/**
	 * Perform calculation for operator.
	 * @param parser
	 * 			Reference to parser
	 * @param iPos
	 * 			Current calculation position for expression
	 * @throws BTMathException
	 */
	public abstract void apply(BTMath parser, int iPos) throws BTMathException;
}
