/*
 * Checks which child node types a Location reports for a given subtype, and that a patient Person
 * reports user as its only child type.
 */
package com.sytetix.protocol.vap.datamodel;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;

public class LocationPersonTest {

    private static Location location(String id, String subtype) {
        Location l = new Location(new DirectoryObjectId(VapObject.LOCATION_TYPE, id));
        l.setSubtype(subtype);
        return l;
    }

    /**
     * Builds the expected set, so the order in which the names are given does not matter to the
     * comparison.
     */
    private static Set<String> types(String... t) {
        return new HashSet<String>(Arrays.asList(t));
    }

    @Test
    public void childTypesFollowTheSubtype() {
        assertEquals(types("person", "user"), location("1", "Room").getChildNodeTypes());
        assertEquals(types("location"), location("1", "building").getChildNodeTypes());
        assertEquals(types("location", "department"), location("1", "site").getChildNodeTypes());
        assertEquals(types("user", "location", "person"), location("1", "unit").getChildNodeTypes());
        // A subtype with no mapping, such as ward, and a null subtype must both give an empty set,
        // not null, or isEmpty would throw.
        assertTrue(location("1", "ward").getChildNodeTypes().isEmpty());
        assertTrue(location("1", null).getChildNodeTypes().isEmpty());
        // a person is no location: its types come from its object type, a patient's care team
        Person patient = new Person(new DirectoryObjectId(VapObject.PERSON_TYPE, "7"));
        patient.setSubtype(Person.PATIENT_SUBTYPE);
        assertTrue(patient.isPatient());
        assertEquals(types("user"), patient.getChildNodeTypes());
    }
}
