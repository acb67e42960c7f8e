package com.pelrara.sametime.buddylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.buddylist.xml.XmlBuddyList;
import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;
import com.pelrara.sametime.buddylist.xml.internal.XmlGroupUtil;
import com.pelrara.sametime.buddylist.xml.internal.sync.BuddyListHelper;

import org.junit.Test;

/** A classic .dat buddy list converts to the XML model and back. */
public class BuddyListDatConversionTest {

    private static final String DAT = "Version=3.1.3\n"
            + "G Work2 Work O\n"
            + "U alice1:: Alice;Archer,\n"
            + "U @E;bob@example.org1::Gateway Bob;Baker,\n"
            + "G Work$ICTNESTED$Team2 Team C\n"
            + "U carol1:: Carol;Cole,\n"
            + "G sales-dept3 Sales O\n";

    @Test
    public void datConvertsToXmlAndBack() {
        XmlBuddyList xml = BuddyListHelper.getInstance().parseDatToXml(DAT, "dat-test");

        XmlGroup[] roots = xml.getRootGroups();
        assertEquals(2, roots.length);
        XmlPrivateGroup work = (XmlPrivateGroup) roots[0];
        assertEquals("Work", work.getName());
        XmlPerson[] persons = work.getPersons();
        assertEquals(2, persons.length);
        assertEquals("alice", persons[0].getContactId());
        assertEquals("Alice Archer", persons[0].getDisplayName());
        assertTrue(persons[1].isExternal());
        assertEquals("bob@example.org", persons[1].getContactId());
        assertEquals("Gateway", persons[1].getGatewayCommunity());
        XmlGroup[] sub = work.getSubGroups();
        assertEquals(1, sub.length);
        assertEquals("Team", sub[0].getName());
        assertTrue(!sub[0].isExpanded());
        assertTrue(XmlGroupUtil.isPublicGroup(roots[1]));
        assertEquals("sales-dept", roots[1].getId());

        // The writer does not reproduce the input text. The nested group comes out as Work::Team,
        // so the round trip is compared writer output against writer output.
        String dat = BuddyListHelper.getInstance().parseXmlToDat(xml);
        XmlBuddyList again = BuddyListHelper.getInstance().parseDatToXml(dat, "dat-test");
        assertEquals(dat, BuddyListHelper.getInstance().parseXmlToDat(again));
        assertTrue(dat.contains("G Work::Team2 Work::Team C"));
        assertTrue(dat.contains("U @E;bob@example.org1::Gateway Bob;Baker,"));
        assertTrue(dat.contains("G sales-dept3 Sales O"));
    }

    @Test
    public void blankLineDoesNotEndParse() {
        // A blank line between groups must not end the parse, so both root groups are kept.
        XmlBuddyList xml = BuddyListHelper.getInstance().parseDatToXml(
                "Version=3.1.3\nG Work2 Work O\n\nG sales-dept3 Sales O\n", "dat-test");
        assertEquals(2, xml.getRootGroups().length);
    }
}
