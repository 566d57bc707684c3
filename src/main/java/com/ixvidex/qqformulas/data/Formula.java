/*
 * Data record for one formula: its math text, optional description and image, owner and view type.
 * As in Category, empty optional strings become null and an empty UUID is replaced by a random
 * one. sync_req is true only for a formula created without a UUID. Only deleted can change later.
 */
package com.ixvidex.qqformulas.data;

import java.util.UUID;

public class Formula {

	private String uuid;
	private String description;
	private String math;
	private String image;
	private long userId;
	private boolean sync_req;
	private String view_type;
	/**
	 * Boxed, so it may be null when no ratio was supplied.
	 */
	private Double image_ratio;
	private boolean deleted;
	
	public Formula(String uuid, String description, String math, String image, long userId, 
			String view_type, Double image_ratio) {

		this.uuid = uuid != null ? uuid : "";
		this.description = description != null && description.length() > 0 ? description : null;
		this.math = math != null ? math : "";
		this.image = image != null && image.length() > 0 ? image : null;
		this.userId = userId;
		// Only check sets this to true, when a UUID had to be generated.
		this.sync_req = false;
		this.view_type = view_type;
		this.image_ratio = image_ratio;
		// A new formula never starts deleted; setDeleted is the only way to change that.
		this.deleted = false;
		check();
	}

	private void check() {
		if (uuid == null || uuid.length() <= 0) {
			uuid = UUID.randomUUID().toString();
			sync_req = true;
		}
	}

	public String getUUID() {
		return uuid;
	}
	
	public String getDescription() {
		return description;
	}

	public String getMath() {
		return math;
	}

	public long getUserId() {
		return userId;
	}
	
	public String getImage() {
		return image;
	}
	
	public boolean getSyncReq() {
		return sync_req;
	}

	public String getViewType() {
		return view_type;
	}

	public void setDeleted(boolean bVal) {
		deleted = bVal;
	}

	public Double getImageRatio() {
		return image_ratio;
	}

	public boolean getDeleted() {
		return deleted;
	}
 
}
