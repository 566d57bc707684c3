/*
 * Serializable state of one open formula page: the formula's UUID, its BTVariables and the scroll
 * position. Custom writeObject and readObject write these three values after the default fields,
 * in a fixed order.
 */
package com.ixvidex.qqformulas.data;

import com.ixvidex.libs.math.BTVariables;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FormulaPageData implements Serializable {
	
	private static final long serialVersionUID = -3222392617878989789L;
	private String itemUUID;
	private BTVariables variables;
	private int scrollPos;
 
	public FormulaPageData(String itemUUID) {
		super();
		// Each page starts with a new BTVariables of its own and scroll position 0.
		this.variables = new BTVariables();
		this.scrollPos = 0;
		this.itemUUID = itemUUID;
	}

	public String getItemUUID() {
		return itemUUID;
	}
	
	public BTVariables getVariables() {
		return variables;
	}	

	public void setScrollPos(int pos) {
		this.scrollPos = pos;
	}

	public int getScrollPos() {
		return scrollPos;
	}

  private void writeObject(ObjectOutputStream stream) throws IOException {
  	stream.defaultWriteObject();
  	// The order here, UUID then scroll position then variables, must match readObject exactly, or
  	// reading fails or mixes values.
  	stream.writeObject(itemUUID);
  	stream.writeInt(scrollPos);
  	stream.writeObject(variables);
  	
  }

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		itemUUID = (String) stream.readObject();
		scrollPos = stream.readInt();
		// The cast fails with ClassCastException if the stream holds a different type at this
		// point.
		variables = (BTVariables) stream.readObject();		
  }

}
