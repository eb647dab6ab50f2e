package com.sytetix.protocol.vap.datamodel;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;

public class LocationPersonTest
{
	private static Location location(String id, String subtype)
	{
		Location l = new Location(new DirectoryObjectId(VapObject.LOCATION_TYPE, id));
		l.setSubtype(subtype);
		return l;
	}

	private static Set<String> types(String... t)
	{
		return new HashSet<String>(Arrays.asList(t));
	}

	@Test
	public void childTypesFollowTheSubtype()
	{
		assertEquals(types("person", "user"), location("1", "Room").getChildNodeTypes());
		assertEquals(types("location"), location("1", "building").getChildNodeTypes());
		assertEquals(types("location", "department"), location("1", "site").getChildNodeTypes());
		assertEquals(types("user", "location", "person"), location("1", "unit").getChildNodeTypes());
		assertTrue(location("1", "ward").getChildNodeTypes().isEmpty());
		assertTrue(location("1", null).getChildNodeTypes().isEmpty());
		// a person is no location: its types come from its object type, a patient's care team
		Person patient = new Person(new DirectoryObjectId(VapObject.PERSON_TYPE, "7"));
		patient.setSubtype(Person.PATIENT_SUBTYPE);
		assertTrue(patient.isPatient());
		assertEquals(types("user"), patient.getChildNodeTypes());
	}

	@Test
	public void resetKeepsChildrenIdsWhenGivenNone()
	{
		List<DirectoryObjectId> team = new java.util.ArrayList<DirectoryObjectId>(
				Collections.singletonList(new DirectoryObjectId(VapObject.USER_TYPE, "u1")));
		Person patient = new Person("Doe", "Jane", null, "F", null, team);
		team.clear();
		assertEquals(1, patient.getChildrenIds().size());
		assertFalse(patient.isInVirtualRoom());

		Person update = new Person(new DirectoryObjectId(VapObject.PERSON_TYPE, "7"));
		update.setFamilyName("Roe");
		update.setSubtype(Person.PATIENT_SUBTYPE);
		patient.reset(update);
		assertEquals("Roe", patient.getFamilyName());
		assertNull(patient.getGivenName());
		assertEquals(Collections.singletonList(new DirectoryObjectId(VapObject.USER_TYPE, "u1")), patient.getChildrenIds());
		assertEquals(update.getObjId(), patient.getObjId());
		assertTrue(patient.isPatient());

		patient.setChildrenIds(Collections.singletonList(new DirectoryObjectId(VapObject.USER_TYPE, null)));
		assertTrue(patient.isInVirtualRoom());
	}

	@Test
	public void equalityComparesIdAndExactSubtype()
	{
		assertEquals(location("1", "room"), location("1", "room"));
		assertEquals(location("1", "room").hashCode(), location("1", "room").hashCode());
		assertNotEquals(location("1", "room"), location("2", "room"));
		Location capital = location("1", "Room");
		assertTrue(capital.isRoom());
		assertNotEquals(location("1", "room"), capital);
	}
}
