package com.ixvidex.libs.math;

public class BTMathException extends Exception {
	private static final long serialVersionUID = -8745036472563140362L;

	/**
	 * Type codes for the constructor. The constructor itself takes any int, not only these.
	 */
	public static int TYPE_COMMON = 0;
	public static int TYPE_LOCAL = 1;
	
	private int _type;
	
	/**
	 * Constructor
	 * 
	 * @param message
	 *            Error message.
	 * @param type
	 * 			  Error type
	 */
	public BTMathException(String message, int type) {
		super(message);
		_type = type;
	}
	
	/**
	 * Return the error type
	 * @return
	 */
	public int GetType() { return _type; }
}
