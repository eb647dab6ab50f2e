package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.AppInfo;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

/**
 * Logs a user in, by password or by the session token of an earlier login. Answered by a
 * {@link LoginResponse}; a wrong password or token by an {@link ErrorMessage}.
 */
public class LoginRequest extends VapMessage
{
	private SytetixCaseInsensitiveString username;
	private String password;
	private String session_token;
	private AppInfo app_info;

	public LoginRequest()
	{
	}

	public LoginRequest(SytetixCaseInsensitiveString username, String password, String sessionToken, AppInfo appInfo)
	{
		this.username = username;
		this.password = password;
		this.session_token = sessionToken;
		this.app_info = appInfo;
	}

	public SytetixCaseInsensitiveString getUsername()	{	return username;	}
	public String getPassword()	{	return password;	}
	public String getSessionToken()	{	return session_token;	}
}
