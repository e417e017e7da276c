/*
 * Checks that POIDs parse back from their full ID, compare by all their fields, and select objects
 * through LDAP filters. Matching is tested the way a directory would do it: a pattern's search
 * expression is put into an UnboundID filter on the tgisPOID attribute and evaluated against an
 * in-memory entry that holds the candidate's full ID.
 */
package org.bradetia.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bradetia.binding.erm.ProcessInstance;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;

class POIDTest
{
	/**
	 * The name holds characters that LDAP filter syntax treats specially, such as parentheses and
	 * "*", so every filter built from this POID must still parse.
	 */
	private final POID<ProcessInstance> poid = new POID<>("rc1", ProcessInstance.class, "Minimal/run(1)*", "20200401120000000");

	/** evaluates the LDAP filter of a pattern against an entry holding the full ID, as the directory does */
	private static boolean matches(POID<?> pattern, POID<?> candidate) throws LDAPException
	{
		Entry entry = new Entry("cn=x", new com.unboundid.ldap.sdk.Attribute("tgisPOID", candidate.getFullID()));
		// Filter.create throws LDAPException if the search expression does not form a valid
		// filter, which fails the test.
		return Filter.create("(tgisPOID=" + pattern.toLDAPSearchExpr() + ")").matchesEntry(entry);
	}

	@Test
	void fullIdParsesBackToAnEqualPOID()
	{
		POID<ProcessInstance> parsed = new POID<>(poid.getFullID());
		assertEquals(poid, parsed);
		assertEquals(poid.hashCode(), parsed.hashCode());
		assertEquals("org.bradetia.binding.erm.ProcessInstance", parsed.getTypeName());
		assertTrue(parsed.isA(ProcessInstance.class));
		// This POID differs from poid only in the last digit of its version, so the version takes
		// part in equality.
		assertNotEquals(poid, new POID<>("rc1", ProcessInstance.class, "Minimal/run(1)*", "20200401120000001"));
		assertThrows(IllegalArgumentException.class, () -> new POID<>("not a poid"));
	}

	@Test
	void wildcardPatternsMatchByLdapFilter() throws LDAPException
	{
		assertTrue(matches(POID.ANY, poid));
		// The fields left empty before the first "?" and after the last one match any value, so
		// only the type and the name are compared here.
		assertTrue(matches(new POID<>("?" + poid.getTypeName() + "?" + poid.getName() + "?"), poid));
		assertTrue(matches(poid, poid));
		assertFalse(matches(new POID<>("?" + poid.getTypeName() + "?Minimal/run2?"), poid));
		// Only the RCID differs, so the RCID is part of the filter.
		assertFalse(matches(poid.withRCID("rc2"), poid));
	}

	@Test
	void maskVKeyMatchesEveryVersionOfTheSameObject() throws LDAPException
	{
		POID<ProcessInstance> masked = poid.maskVKey();
		// maskVKey empties the version, which leaves a pattern that matches any version.
		assertEquals("", masked.getVersion());
		assertTrue(matches(masked, new POID<>("rc1", ProcessInstance.class, poid.getName(), "20210101000000000")));
		// The other name still fails to match, so the mask clears only the version.
		assertFalse(matches(masked, new POID<>("rc1", ProcessInstance.class, "Minimal/run2", poid.getVersion())));
	}
}
