package com.ixvidex.libs.math;

/**
 * Base class for all Functions
 */

public abstract class BTFunction {
	/**
	 * Set once in the constructor and never changed, so subclasses only read them.
	 */
	protected final String sName;
	protected final int nArgNum;

	/**
	 * Constructs a Function-Object.
	 * @param sFunctionName
	 *            Name of the function.
	 * @param iArgNum
	 *            Need numbers of arguments for this function.
	 */
	public BTFunction(String sFunctionName, int iArgNum) {
		sName = sFunctionName;
		nArgNum = iArgNum;
	}

	/**
	 * Returns the name of the function-object.
	 * 
	 * @return FunctionName.
	 */
	public String getName() {
		return sName;
	}

	/**
	 * Returns the number of arguments.
	 * 
	 * @return Number of arguments.
	 */
	public int getNumArguments() {
		return nArgNum;
	}
	
	/**
	 * Perform calculation for function.
	 * @param parser
	 * 			Reference to parser
	 * @param strExpr
	 * 			Expression
	 * @param iPos
	 * 			Current calculation position for expression
	 * @return
	 * 			New calculation position for expression 
	 * @throws BTMathException
	 */
	public abstract int apply(BTMath parser, String strExpr, int iPos) throws BTMathException;
}
