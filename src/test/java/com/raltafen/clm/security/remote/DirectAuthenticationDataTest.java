/*
 * Fills a DirectAuthenticationData with one value in each part it carries, writes it to a byte
 * array with Java serialization and reads it back, then checks each value on the copy. If a field
 * is left out of serialization, the check on the copy fails. If a carried type is not
 * Serializable, the write throws.
 */
package com.raltafen.clm.security.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.raltafen.clm.cryptolib.model.CPSCard;
import com.raltafen.clm.cryptolib.model.CPSKeyStoreInfo;
import com.raltafen.clm.cryptolib.model.Situation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * The state of a direct authentication survives serialization whole.
 */
public class DirectAuthenticationDataTest {

	@Test
	public void survivesSerialization() throws Exception {
		DirectAuthenticationData data = new DirectAuthenticationData();
		data.setError("card removed");
		// The handshake is stored under its own getUuid(), the key the read-back lookup also uses,
		// so the UUID must survive serialization along with the bytes.
		HandshakeData handshake = new HandshakeData(new byte[] { 1, 2 });
		handshake.setResult(new byte[] { 3 });
		data.getHandshakeDatas().put(handshake.getUuid(), handshake);
		XadesData xades = new XadesData();
		xades.setReferences(Collections.singletonMap("doc1", new byte[] { 4 }));
		xades.setSignatureId("sig1");
		xades.setSubmissionSetId("set1");
		xades.setSignatureTime(new Date(1000L));
		data.setXadesData(xades);
		SAMLData saml = new SAMLData();
		saml.setAssertionPSIssuer("issuer");
		saml.setAssertionPSDate(new GregorianCalendar(2026, 0, 2));
		data.setSamlData(saml);
		PAOSData paos = new PAOSData();
		paos.setUserId("user");
		data.setPaosData(paos);
		// These three model types carry no fields, so only their presence can be checked after
		// reading; each must still be Serializable for writeObject to succeed.
		data.setCpsCard(new CPSCard());
		data.setSituation(new Situation());
		data.setKeyStoreInfo(new CPSKeyStoreInfo());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream in try-with-resources flushes its buffer, so the byte array is
		// complete before it is read back.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(data);
		}
		DirectAuthenticationData read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (DirectAuthenticationData) in.readObject();
		}

		assertEquals("card removed", read.getError());
		HandshakeData readHandshake = read.getHandshakeDatas().get(handshake.getUuid());
		assertArrayEquals(new byte[] { 1, 2 }, readHandshake.getBytes());
		assertArrayEquals(new byte[] { 3 }, readHandshake.getResult());
		XadesData readXades = read.getXadesData();
		assertArrayEquals(new byte[] { 4 }, readXades.getReferences().get("doc1"));
		assertEquals("sig1", readXades.getSignatureId());
		assertEquals("set1", readXades.getSubmissionSetId());
		assertEquals(new Date(1000L), readXades.getSignatureTime());
		assertEquals("issuer", read.getSamlData().getAssertionPSIssuer());
		// Calendar equality also compares the time zone and calendar settings, not only the
		// instant, so the copy must keep those too.
		assertEquals(new GregorianCalendar(2026, 0, 2), read.getSamlData().getAssertionPSDate());
		assertEquals("user", read.getPaosData().getUserId());
		assertNotNull(read.getCpsCard());
		assertNotNull(read.getSituation());
		assertNotNull(read.getKeyStoreInfo());
	}
}
