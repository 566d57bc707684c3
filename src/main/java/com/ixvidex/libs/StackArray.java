/*
 * An ArrayList used as a stack whose top is the last element; callers can test whether the top is
 * a String or Double before popping.
 */
package com.ixvidex.libs;

import java.util.ArrayList;

public class StackArray<T> extends ArrayList<T> {

	private static final long serialVersionUID = -4227166995768619336L;

	public void push(T value) {
		add(value);
	}
	
	public T pop() {
		// An empty stack pops null.
		if (super.size() <= 0) return null;
		
		T value = super.get(super.size()-1);
		super.remove(super.size()-1);
		return value;
	}
	
	public boolean isNextString() {
		if (super.size() <= 0) return false;
		
		T value = super.get(super.size()-1);
		return (value instanceof String);
	}

	public boolean isNextDouble() {
		if (super.size() <= 0) return false;
		
		T value = super.get(super.size()-1);
		return (value instanceof Double);
	}
}
