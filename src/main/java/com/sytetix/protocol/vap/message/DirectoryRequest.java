package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Asks for directory objects, by id or by a user's extension, with their children of the given
 * object types (all when none are given), and subscribes to their updates at the given interval
 * (such as "1s"). An update request changes the interval of an existing subscription. Answered by
 * a {@link DirectoryResponse}.
 */
public class DirectoryRequest extends VapMessage
{
	private List<DirectoryObjectId> obj_ids;
	private Set<String> child_types;
	private String extension;
	private Boolean update;
	private String subscription_update_interval;

	public DirectoryRequest()
	{
	}

	public DirectoryRequest(List<DirectoryObjectId> objIds, Set<String> childTypes, String extension, Boolean update, String subscriptionUpdateInterval)
	{
		this.obj_ids = objIds;
		this.child_types = childTypes;
		this.extension = extension;
		this.update = update;
		this.subscription_update_interval = subscriptionUpdateInterval;
	}

	/** Empty for a request by extension only. */
	public List<DirectoryObjectId> getObjIds()	{	return obj_ids != null ? obj_ids : Collections.<DirectoryObjectId>emptyList();	}
	public Set<String> getChildTypes()	{	return child_types;	}
	public String getExtension()	{	return extension;	}
	public Boolean getUpdate()	{	return update;	}
	public String getSubscriptionUpdateInterval()	{	return subscription_update_interval;	}
}
