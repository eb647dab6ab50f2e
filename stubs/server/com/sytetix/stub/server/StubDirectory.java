/*
 * The directory of the stub server (see StubServer): the objects of its data file and the
 * accounts' users, how they nest, and what a client may ask of them.
 */
package com.sytetix.stub.server;

import com.sytetix.protocol.util.JsonUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Person;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class StubDirectory
{
	private final JsonUtil json;
	private final Map<DirectoryObjectId, DirectoryObject> objects = new LinkedHashMap<DirectoryObjectId, DirectoryObject>();

	StubDirectory(JsonUtil json, List<DirectoryObject> directory, List<User> users)
	{
		this.json = json;
		for (DirectoryObject o : directory) objects.put(o.getObjId(), o);
		for (User u : users) objects.put(u.getObjId(), u);
	}

	synchronized DirectoryObject get(DirectoryObjectId objId)
	{
		return objects.get(objId);
	}

	synchronized User byExtension(String extension)
	{
		for (DirectoryObject o : objects.values())
		{
			if (o instanceof User && extension.equals(((User)o).getExtension())) return (User)o;
		}
		return null;
	}

	/** True when child is among the object's children: by parent, assignment or care team. */
	private boolean isChild(DirectoryObject child, DirectoryObjectId parentId)
	{
		if (child.getParent() != null && parentId.equals(child.getParent().getObjId())) return true;
		if (child instanceof User)
		{
			List<Assignment> assignments = ((User)child).getAssignments();
			if (assignments != null)
			{
				for (Assignment a : assignments)
				{
					if ((a.getTarget() != null && parentId.equals(a.getTarget().getObjId()))
							|| (a.getRole() != null && parentId.equals(a.getRole().getObjId()))) return true;
				}
			}
			DirectoryObject parent = objects.get(parentId);
			if (parent instanceof Person && !(parent instanceof User) && ((Person)parent).getChildrenIds() != null)
			{
				return ((Person)parent).getChildrenIds().contains(child.getObjId());
			}
		}
		return false;
	}

	/** The objects whose children include this one. */
	synchronized List<DirectoryObjectId> parentsOf(DirectoryObject child)
	{
		List<DirectoryObjectId> parents = new ArrayList<DirectoryObjectId>();
		for (DirectoryObjectId id : objects.keySet())
		{
			if (isChild(child, id)) parents.add(id);
		}
		return parents;
	}

	/**
	 * A copy of the object as the client gets it: with its children of the given types (all when
	 * none are given), unless it is a user, and the count of available and busy people among them.
	 */
	synchronized DirectoryObject withChildren(DirectoryObject o, Set<String> childTypes)
	{
		DirectoryObject copy = copy(o);
		if (o instanceof User) return copy;
		List<DirectoryObject> children = new ArrayList<DirectoryObject>();
		int available = 0, busy = 0;
		for (DirectoryObject child : objects.values())
		{
			if (!isChild(child, o.getObjId())) continue;
			if (child instanceof User)
			{
				User u = (User)child;
				if (u.getPresence() != null && u.getPresence().name().equals("AVAILABLE")) available++;
				if (u.getPresence() != null && u.getPresence().name().equals("BUSY")) busy++;
			}
			if (childTypes == null || childTypes.isEmpty() || childTypes.contains(child.getObjId().getObjType()))
			{
				children.add(copy(child));
			}
		}
		copy.reset(copy.getObjId(), copy.getDisplayName(), copy.getParent(), children, available, busy,
				copy.getPrev(), copy.getCurrent(), copy.getNext());
		return copy;
	}

	/** The ids of the users a chat to these ids reaches: a user, a role's holders, a room's people. */
	synchronized List<String> recipients(List<String> ids)
	{
		Set<String> users = new LinkedHashSet<String>();
		for (DirectoryObject o : objects.values())
		{
			if (!ids.contains(o.getObjId().getId())) continue;
			if (o instanceof User)
			{
				users.add(o.getObjId().getId());
				continue;
			}
			for (DirectoryObject child : objects.values())
			{
				if (child instanceof User && isChild(child, o.getObjId())) users.add(child.getObjId().getId());
			}
		}
		return new ArrayList<String>(users);
	}

	/** The objects whose name holds the query, whatever the case. */
	synchronized List<DirectoryObject> search(String query)
	{
		List<DirectoryObject> found = new ArrayList<DirectoryObject>();
		String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
		for (DirectoryObject o : objects.values())
		{
			if (o.getDisplayName() != null && o.getDisplayName().toLowerCase(Locale.ROOT).contains(q)) found.add(copy(o));
		}
		return found;
	}

	/** Adds the user to a patient's care team or takes them out; false for no patient. */
	synchronized boolean assign(DirectoryObjectId patientId, DirectoryObjectId userId, boolean add)
	{
		DirectoryObject o = objects.get(patientId);
		if (!(o instanceof Person) || o instanceof User) return false;
		Person patient = (Person)o;
		List<DirectoryObjectId> team = patient.getChildrenIds() == null ? new ArrayList<DirectoryObjectId>()
				: new ArrayList<DirectoryObjectId>(patient.getChildrenIds());
		team.remove(userId);
		if (add) team.add(userId);
		patient.setChildrenIds(team);
		return true;
	}

	/** Takes the object out of its parent; returns the parent, or null when it had none. */
	synchronized DirectoryObject removeFromParent(DirectoryObject o)
	{
		DirectoryObject parent = o.getParent() == null ? null : objects.get(o.getParent().getObjId());
		o.reset(o.getObjId(), o.getDisplayName(), null, o.getChildren(), o.getAvailableCount(), o.getBusyCount(),
				o.getPrev(), o.getCurrent(), o.getNext());
		return parent;
	}

	private DirectoryObject copy(DirectoryObject o)
	{
		return json.getClassFromJsonString(json.getJsonStringFromClass(o), DirectoryObject.class);
	}
}
