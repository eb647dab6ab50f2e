package com.sytetix.protocol.vap.datamodel;

import java.util.List;

/**
 * A person who uses the system: user name and domain, the extension that calls them, their
 * presence, their assignments, the client they are licensed for, the spot of the directory
 * they land on and the permissions the server granted them.
 */
public class User extends Person
{
	private SytetixCaseInsensitiveString username;
	private String domain;
	private String extension;
	private String number;
	private String sub_extension;
	private Presence presence;
	private List<Assignment> assignments;
	private LicensedCapabilities.ClientType client_type;
	private DirectoryObject directory_landing_spot;
	private List<String> permissions;
	private Avatar avatar;

	/** Permission to see patients' data. */
	public final static String PATIENT_VIEW_PERMISSION = "patient_view";
	/** Permission to put oneself in a patient's care team and take oneself out. */
	public final static String PATIENT_ASSIGN_PERMISSION = "patient_assign";

	public User()
	{
		super();
	}

	public User(DirectoryObjectId objId)
	{
		super(objId);
	}

	/**
	 * A party that is no directory user (id "-1"), reached at the extension and shown under the
	 * name, such as a role's extension.
	 */
	public User(String id, String extension, String displayName)
	{
		super(new DirectoryObjectId(USER_TYPE, id));
		this.extension = extension;
		setDisplayName(displayName);
	}

	/**
	 * A caller known only from its call: a User keeps the user name, the extension and the
	 * display name; the phone, mobile and pager numbers are the server's.
	 */
	public User(String id, SytetixCaseInsensitiveString username, String extension, String phoneNum,
			String displayName, String mobileNum, String pagerNum)
	{
		this(id, extension, displayName);
		this.username = username;
	}

	/**
	 * A party that is no directory user (id "-1") with the fields of a user record, as the app
	 * fills them for a number it dials; a User keeps the user name, the number, the extension, the
	 * sub-extension (dialed after the number's pause actions) and the display name.
	 */
	public User(String id, SytetixCaseInsensitiveString username, String givenName, String number, String familyName,
			String title, String extension, String subExtension, String department, String location, String email,
			String status, String displayName, String mobile, String pager)
	{
		this(id, extension, displayName);
		this.username = username;
		this.number = number;
		this.sub_extension = subExtension;
	}

	public SytetixCaseInsensitiveString getUsername()			{	return username;	}
	public void setUsername(SytetixCaseInsensitiveString username)	{	this.username = username;	}
	public String getDomain()									{	return domain;	}
	public String getExtension()								{	return extension;	}
	public void setExtension(String extension)					{	this.extension = extension;	}
	public String getNumber()									{	return number;	}
	public String getSubExtension()								{	return sub_extension;	}
	public Presence getPresence()								{	return presence;	}
	public void setPresence(Presence presence)					{	this.presence = presence;	}
	public List<Assignment> getAssignments()					{	return assignments;	}
	public LicensedCapabilities.ClientType getClientType()		{	return client_type;	}
	public DirectoryObject getDirectoryLandingSpot()			{	return directory_landing_spot;	}
	/** The user's picture, or null. */
	public Avatar getAvatar()									{	return avatar;	}

	/** True when the server granted the user this permission. */
	public boolean hasPermission(String permission)
	{
		return permissions != null && permissions.contains(permission);
	}

	/**
	 * Copies every field of u into this user, as {@link Person#reset(Person)} does for a person.
	 */
	public void reset(User u)
	{
		super.reset(u);
		this.username = u.username;
		this.domain = u.domain;
		this.extension = u.extension;
		this.number = u.number;
		this.sub_extension = u.sub_extension;
		this.presence = u.presence;
		this.assignments = u.assignments;
		this.client_type = u.client_type;
		this.directory_landing_spot = u.directory_landing_spot;
		this.permissions = u.permissions;
		this.avatar = u.avatar;
	}

	/** The id of the user's object id. */
	public String getUserId()
	{
		return getObjId() != null ? getObjId().getId() : null;
	}

	/**
	 * The display name, or the user name when there is none.
	 */
	public String backupDisplayName()
	{
		String name = getDisplayName();
		if (name != null && !name.trim().isEmpty()) return name;
		return username != null ? username.toString() : null;
	}
}
