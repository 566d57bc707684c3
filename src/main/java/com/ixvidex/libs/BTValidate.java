package com.ixvidex.libs;

public class BTValidate {

	/**
	 * Is Number
	 * @param str string value
	 * @return true if it's a number
	 */
	public static boolean isNumber(String str) {
		// Allows an optional sign, then digits with an optional fraction or a bare fraction like
		// ".5". Exponents are not accepted.
		return str.matches("^(\\+|\\-)?(\\d+(\\.\\d+)?|\\.\\d+)$");
	}
}
