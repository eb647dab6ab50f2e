package com.sytetix.protocol.vap.datamodel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An object of the directory: its display name, its parent and children, the counts of available
 * and busy people in it, and the paging of its children (the offsets of the previous, current and
 * next page; next is null on the last page).
 */
public class DirectoryObject extends VapObject
{
	protected String display_name;
	protected DirectoryObject parent;
	protected List<DirectoryObject> children;
	protected Integer available_count;
	protected Integer busy_count;
	protected Integer prev;
	protected Integer current;
	protected Integer next;

	protected transient String printableIdTag;

	public DirectoryObject()
	{
		super();
	}

	public DirectoryObject(DirectoryObjectId objId)
	{
		super(objId);
	}

	public void reset(DirectoryObjectId objId, String displayName, DirectoryObject parent, List<DirectoryObject> children,
			Integer availableCount, Integer busyCount, Integer prev, Integer current, Integer next)
	{
		setObjId(objId);
		this.display_name = displayName;
		this.parent = parent;
		this.children = children;
		this.available_count = availableCount;
		this.busy_count = busyCount;
		this.prev = prev;
		this.current = current;
		this.next = next;
	}

	public String getDisplayName()						{	return display_name;	}
	public void setDisplayName(String displayName)		{	this.display_name = displayName;	}
	public DirectoryObject getParent()					{	return parent;	}
	public List<DirectoryObject> getChildren()			{	return children;	}
	public void setChildren(List<DirectoryObject> children)	{	this.children = children;	}
	public Integer getAvailableCount()					{	return available_count;	}
	public Integer getBusyCount()						{	return busy_count;	}
	public Integer getPrev()							{	return prev;	}
	public Integer getCurrent()							{	return current;	}
	public Integer getNext()							{	return next;	}

	/**
	 * Returns the object types this object may contain, as its object type says.
	 */
	public Set<String> getChildNodeTypes()
	{
		return getObjId() != null ? getObjId().getChildNodeTypes() : new HashSet<String>();
	}

	/** ------------------------------------------------------------------------
	 * Set {@link #printableIdTag} to some sensible object name and id info.
	 */
	protected void setPrintableIdTag()
	{
		String name = isPerson() ? "[redacted]" : display_name;
		printableIdTag = "<" + getObjId().getObjType() + "-" + getObjId().getId() + ": " + name + ">";
	}

	public String getPrintableIdTag()
	{
		if (getObjId() == null) return "<" + getClass().getSimpleName() + ">";
		setPrintableIdTag();
		return printableIdTag;
	}

	@Override
	protected void appendFieldsToString(StringBuffer buf)
	{
		super.appendFieldsToString(buf);
		buf.append("  tag: ").append(getPrintableIdTag()).append("\n");
		if (VapDataType.abridgePrintouts) return;
		buf.append("  parent: ").append(parent != null ? parent.getPrintableIdTag() : null).append("\n");
		buf.append("  children: ").append(children != null ? children.size() : 0).append("\n");
		buf.append("  page: ").append(prev).append(" / ").append(current).append(" / ").append(next).append("\n");
	}

	/**
	 * Directory objects are the same object when their ids are equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof DirectoryObject)) return false;
		DirectoryObjectId objId = getObjId();
		DirectoryObjectId otherId = ((DirectoryObject)o).getObjId();
		return objId != null ? objId.equals(otherId) : otherId == null;
	}

	@Override
	public int hashCode()
	{
		return getObjId() != null ? getObjId().hashCode() : 0;
	}
}
