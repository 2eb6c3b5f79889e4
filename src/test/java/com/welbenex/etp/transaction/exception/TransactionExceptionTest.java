/*
 * Checks that TransactionException turns numeric response codes into condition names through
 * toString, with an unnamed code such as 500 giving ERROR. It also checks that AIDException turns
 * single attention-identifier characters into key names. Each assertion builds an exception
 * directly, so no environment is needed.
 */
package com.welbenex.etp.transaction.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Response codes as the generated code copies them into the EIB, and the attention identifiers
 * HANDLE AID keys on.
 */
public class TransactionExceptionTest
{
	@Test
	void responseCodesNameTheirConditions()
	{
		// The one-argument constructor takes the response code, and getResponseArray carries it in
		// element 0. Unlike an AID, this condition is not ignored by default.
		TransactionException notfnd = new TransactionException(13);
		assertEquals("NOTFND", notfnd.toString());
		assertEquals(13, notfnd.getResponseArray()[0]);
		assertFalse(notfnd.isIgnoreByDefault());
		assertEquals("DUPREC", new TransactionException("key", 14).toString());
		assertEquals("PGMIDERR", new TransactionException(27, 1).toString());
		assertEquals("MAPFAIL", new TransactionException(36).toString());
		assertEquals("ERROR", new TransactionException(500).toString());
		assertEquals("ASRD", new TransactionException("ASRD", "CSA").getAbendCode());
		assertEquals(0, TransactionException.DEFAULT_RCODE[0]);
	}

	@Test
	void aidKeysByName()
	{
		assertEquals("ENTER", new AIDException('\'').toString());
		assertEquals("CLEAR", new AIDException('_').toString());
		assertEquals("PA2", new AIDException('>').toString());
		assertEquals("PF1", new AIDException('1').toString());
		assertEquals("PF12", new AIDException('@').toString());
		assertEquals("PF24", new AIDException('<').toString());
		assertEquals("ANYKEY", new AIDException('?').toString());
		assertTrue(new AIDException('1').isIgnoreByDefault());
	}
}
