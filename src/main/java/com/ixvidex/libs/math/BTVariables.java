package com.ixvidex.libs.math;

import java.util.HashMap;

/**
 * Maps variable names to values. The typed getters treat only Double and String values as present.
 */
public class BTVariables extends HashMap<String, Object> {

	private static final long serialVersionUID = 9140721147026150078L;

	/**
	 * Return value of variable as Double
	 * @param varName Variable Name (Field Name)
	 * @return Double value (null if value not exists or not Double)
	 */
	public Double getAsDouble(String varName) {
		// A key mapped to null also ends as null below, because instanceof is false for null.
		if (containsKey(varName) == false) return null;

		Object value = get(varName);
		return (value instanceof Double ? (Double)value : null);
	}

	/**
	 * Return value of variable as String
	 * @param varName Variable Name (Field Name)
	 * @return String value (null if value not exists or not String)
	 */
	public String getAsString(String varName) {
		if (containsKey(varName) == false) return null;

		Object value = get(varName);
		return (value instanceof String ? (String)value : null);
	}

	/**
	 * Return true if value exists and numeric
	 * @param varName Variable Name (Field Name)
	 * @return
	 */
	public boolean isNumberValue(String varName) {
		if (containsKey(varName) == false) return false;

		Object value = get(varName);
		// Only Double counts, so an Integer or other Number value reads as non-numeric.
		return value instanceof Double;
	}
	
	/**
	 * Return true if value exists and String
	 * @param varName Variable Name (Field Name)
	 * @return
	 */
	public boolean isStringValue(String varName) {
		if (containsKey(varName) == false) return false;

		Object value = get(varName);
		// A value that is neither String nor Double makes both this check and isNumberValue false.
		return value instanceof String;
	}
}
