/*
 * Data record for one category node loaded or created locally. The constructor turns null names
 * and UUIDs into "" and empty optional strings into null. check then replaces an empty UUID with a
 * random one and marks the category as needing sync. Only the deleted flag can change after
 * construction.
 */
package com.ixvidex.qqformulas.data;

import java.util.UUID;

public class Category {

	private long id;
	private String uuid;
	private String parent_uuid;
	private String name;
	private String description;
	private String thumb;
	private long userId;
	/**
	 * When set, Navigation opens this formula instead of listing the category.
	 */
	private String item_uuid;
	private boolean sync_req;
	private String view_type;
	private boolean deleted;
	
	public Category(long id, String uuid, String parent_uuid, String name, String description, String thumb, 
			long userId, String item_uuid, boolean sync_req, String view_type, boolean deleted) {

		this.id = id;		
		// A null UUID becomes "" so that check can tell it is missing and generate one.
		this.uuid = uuid != null ? uuid : "";
		this.parent_uuid = parent_uuid != null && parent_uuid.length() > 0 ? parent_uuid : null;
		this.name = name != null ? name : "";
		this.description = description != null && description.length() > 0 ? description : null;
		this.thumb = thumb != null && thumb.length() > 0 ? thumb : null;
		this.userId = userId;
		this.item_uuid = item_uuid != null && item_uuid.length() > 0 ? item_uuid : null;
		this.sync_req = sync_req;
		// Stored as given and may be null.
		this.view_type = view_type;		
		this.deleted = deleted;
		// Runs after the fields are set, so a generated UUID forces sync_req to true whatever was
		// passed in.
		check();
	}

	private void check() {
		if (uuid == null || uuid.length() <= 0) {
			uuid = UUID.randomUUID().toString();
			sync_req = true;
		}
	}

	public long getId() {
		return id;
	}

	public String getUUID() {
		return uuid;
	}
	
	public String getParentUUID() {
		return parent_uuid;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
	
	public String getThumb() {
		return thumb;
	}
	
	public long getUserId() {
		return userId;
	}
	
	public String getItemUUID() {
		return item_uuid;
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

	public boolean getDeleted() {
		return deleted;
	}
 
}
