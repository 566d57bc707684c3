/*
 * Immutable record of one formula parameter. It holds the parameter's identity and type, name and
 * optional alias, description and unit, a default value, and layout data: position, size, angle,
 * alignment and colours. Only alias, description and unitType are normalised, with empty strings
 * becoming null. Every other value, nulls included, is stored as given. Network.postNewFormula
 * sends item_uuid, type, name, description, unit_type and def_value from it.
 */
package com.ixvidex.qqformulas.data;

public class FormulaParam {

	private long id;
	/**
	 * Sent as "item_uuid" for each parameter when a formula is posted.
	 */
	private String item_uuid;
	private String type;
	private String name;
	private String alias;
	private String description;
	private String unitType;
	/**
	 * Layout values are boxed Doubles and may be null.
	 */
	private Double x;
	private Double y;
	private Double width;
	private Double height;
	/**
	 * When null, Network.postNewFormula leaves "def_value" out of the request.
	 */
	private Double defValue;
	private Double angle;
	private String align;
	private String textcolor;
	private String backcolor;
	private String var_type;
	
	public FormulaParam(long id,	String item_uuid,	String type,	String name,
			String alias,	String description,	String unitType,	Double x, 
			Double y, Double width,	Double height,	Double def_value,	
			Double angle, String align, String textcolor, String backcolor, String var_type) {
		
		this.id = id;
		// item_uuid, type and name are kept as given, so an empty string stays empty and is not
		// turned into null.
		this.item_uuid = item_uuid;
		this.type = type;
		this.name = name;
    // An empty alias becomes null, so callers need only test for null.
    this.alias = alias != null && alias.length() > 0 ? alias : null; 
		this.description = description != null && description.length() > 0 ? description : null;
		this.unitType = unitType != null && unitType.length() > 0 ? unitType : null;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.defValue = def_value;
		this.angle = angle;
		this.align = align;
		this.textcolor = textcolor;
		this.backcolor = backcolor;
		this.var_type = var_type;
	}

	public long getId() {
		return id;
	}

	public String getItemUUID() {
		return item_uuid;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getUnitType() {
		return unitType;
	}
	
	public Double getX() {
		return x;
	}
	
	public Double getY() {
		return y;
	}
	
	public Double getWidth() {
		return width;
	}
	
	public Double getHeight() {
		return height;
	}
	
	public Double getDefValue() {
		return defValue;
	}
	
	public Double getAngle() {
		return angle;
	}

	public String getAlign() {
		return align;
	}

	public String getTextColor() {
		return textcolor;
	}

	public String getBackColor() {
		return backcolor;
	}

	public String getVarType() {
		return var_type;
	}

}
