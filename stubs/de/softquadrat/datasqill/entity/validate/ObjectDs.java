// Stand-in for the host's ObjectDs: one source or target of an action.
package de.softquadrat.datasqill.entity.validate;

public class ObjectDs {

	private final Long sqtsObjectTypeId;

	private final Long serverId;

	private final String objectOwner;

	private final String objectName;

	public ObjectDs(Long sqtsObjectTypeId, Long serverId, String objectOwner, String objectName) {
		this.sqtsObjectTypeId = sqtsObjectTypeId;
		this.serverId = serverId;
		this.objectOwner = objectOwner;
		this.objectName = objectName;
	}

	public Long getSqtsObjectTypeId() {
		return sqtsObjectTypeId;
	}

	public Long getServerId() {
		return serverId;
	}

	public String getObjectOwner() {
		return objectOwner;
	}

	public String getObjectName() {
		return objectName;
	}
}
