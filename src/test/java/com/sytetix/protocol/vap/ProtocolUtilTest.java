package com.sytetix.protocol.vap;

import com.sytetix.protocol.vap.message.AddContactRequest;
import com.sytetix.protocol.vap.message.LoginRequest;

import org.junit.Test;

import static org.junit.Assert.*;

public class ProtocolUtilTest
{
	@Test
	public void wireTypesAreSnakeCaseClassNames()
	{
		assertEquals("login_request", ProtocolUtil.getMessageType(LoginRequest.class));
		assertEquals(AddContactRequest.class, ProtocolUtil.getMessageClass("add_contact_request"));
		assertNull(ProtocolUtil.getMessageClass("no_such_message"));
		assertNull(ProtocolUtil.getMessageClass(null));
	}

	@Test
	public void versionsCompareByNumberNotText()
	{
		assertTrue(ProtocolUtil.isVersionSmaller(ProtocolUtil.getVersion("3.3.9"), "3.4.0"));
		assertFalse(ProtocolUtil.isVersionSmaller(ProtocolUtil.getVersion("3.10.0"), "3.4.0"));
		assertFalse(ProtocolUtil.isVersionSmaller(ProtocolUtil.getVersion("3.4.0-b2"), "3.4.0"));
		assertTrue(ProtocolUtil.isVersionSmaller(null, "3.4.0"));
		assertEquals("3.4.0", ProtocolUtil.getVersionString(ProtocolUtil.getVersion("3.4.0-b12")));
		assertEquals("3.4.0", ProtocolUtil.getVersionString(ProtocolUtil.getVersion("3.4")));
	}
}
