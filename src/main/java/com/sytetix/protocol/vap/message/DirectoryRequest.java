package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import java.util.List;

/**
 * Asks for directory objects by id, and subscribes to their updates at the given interval (such as
 * "1s"). An update request changes the interval of an existing subscription. Answered by a
 * {@link DirectoryResponse}.
 */
public class DirectoryRequest extends VapMessage
{
	private List<DirectoryObjectId> obj_ids;
	private Boolean update;
	private String subscription_update_interval;

	public DirectoryRequest()
	{
	}

	public DirectoryRequest(List<DirectoryObjectId> objIds, Boolean update, String subscriptionUpdateInterval)
	{
		this.obj_ids = objIds;
		this.update = update;
		this.subscription_update_interval = subscriptionUpdateInterval;
	}

	public List<DirectoryObjectId> getObjIds()	{	return obj_ids;	}
	public Boolean getUpdate()	{	return update;	}
	public String getSubscriptionUpdateInterval()	{	return subscription_update_interval;	}
}
