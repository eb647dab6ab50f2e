package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.User;

/**
 * A successful login: the logged-in user and the session token that logs in again or continues the
 * session after a reconnect.
 */
public class LoginResponse extends VapMessage
{
	private boolean verified;
	private User user;
	private String session_token;

	public LoginResponse()
	{
	}

	public LoginResponse(boolean verified, User user, String sessionToken)
	{
		this.verified = verified;
		this.user = user;
		this.session_token = sessionToken;
	}

	public boolean isVerified()	{	return verified;	}
	public User getUser()	{	return user;	}
	public String getSessionToken()	{	return session_token;	}
}
