/*
 * Calls XadesSignatureBuilder.signXades with the signer card and SHA-1 digests, parses the
 * returned XML and checks that it validates and holds the expected Manifest, QualifyingProperties,
 * SigningTime and certificate digests. Two more cases cover a blank signature Id, which must be
 * replaced by a generated one, and an untrusted certificate, which must raise
 * CertPathBuilderException. The private helpers parse namespace aware, take the first matching
 * element, and reproduce the SHA-1 and Base64 encoding that the assertions compare with.
 */
package com.raltafen.clm.security.xades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltafen.clm.security.StandInPki;

import java.io.StringReader;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertPathBuilderException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XAdES signature of document digests, from signXades.
 */
public class XadesSignatureBuilderTest {

	/**
	 * The QualifyingProperties, SigningTime and Cert lookups search this namespace; elements in
	 * any other namespace are not found, and first returns null.
	 */
	private static final String XADES = "http://uri.etsi.org/01903/v1.1.1#";

	/**
	 * The time has non-zero milliseconds, and the SigningTime assertion compares the whole Date,
	 * so the signing time must keep its milliseconds.
	 */
	private static final Date DATE = new Date(1767225600123L);

	@Test
	public void signsDigestsAsXades() throws Exception {
		KeyStore.PrivateKeyEntry signer = StandInPki.card("signer");
		X509Certificate certificate = (X509Certificate) signer.getCertificate();
		// A LinkedHashMap keeps insertion order, and the loop below expects doc1 at Manifest
		// position 1 and doc2 at position 2.
		Map<String, byte[]> references = new LinkedHashMap<>();
		references.put("doc1", sha1("first document".getBytes("UTF-8")));
		references.put("doc2", sha1("second document".getBytes("UTF-8")));

		Element signature = parse(XadesSignatureBuilder.signXades(DATE, signer.getPrivateKey(), certificate, "sig1",
				"set1", references));

		assertTrue(StandInPki.verifies(signature, certificate.getPublicKey()));
		NodeList manifest = first(signature, XMLSignature.XMLNS, "Manifest").getElementsByTagNameNS(XMLSignature.XMLNS,
				"Reference");
		// Three references: one for the submission set Id set1 first, then one for each map entry
		// in order.
		assertEquals(3, manifest.getLength());
		assertEquals("set1", ((Element) manifest.item(0)).getAttribute("URI"));
		for (int i = 1; i <= 2; i++) {
			Element reference = (Element) manifest.item(i);
			assertEquals("doc" + i, reference.getAttribute("URI"));
			assertEquals(base64(references.get("doc" + i)),
					first(reference, XMLSignature.XMLNS, "DigestValue").getTextContent());
		}
		assertEquals("#sig1", first(signature, XADES, "QualifyingProperties").getAttribute("Target"));
		assertEquals(DATE, DatatypeFactory.newInstance()
				.newXMLGregorianCalendar(first(signature, XADES, "SigningTime").getTextContent())
				.toGregorianCalendar().getTime());
		NodeList certs = signature.getElementsByTagNameNS(XADES, "Cert");
		// Three Cert entries, one for each certificate of the signer's chain; the first must hold
		// the SHA-1 digest of the signer's own encoded certificate.
		assertEquals(3, certs.getLength());
		assertEquals(base64(sha1(certificate.getEncoded())),
				first((Element) certs.item(0), XADES, "DigestValue").getTextContent());
	}

	@Test
	public void generatesTheIdOfABlankSignatureId() throws Exception {
		KeyStore.PrivateKeyEntry signer = StandInPki.card("signer");

		// A signatureId of a single space counts as blank here, and the empty map shows that
		// signXades accepts no document references.
		Element signature = parse(XadesSignatureBuilder.signXades(DATE, signer.getPrivateKey(),
				(X509Certificate) signer.getCertificate(), " ", "set1", Collections.<String, byte[]> emptyMap()));

		String id = signature.getAttribute("Id");
		assertFalse(id.trim().isEmpty());
		assertEquals("#" + id, first(signature, XADES, "QualifyingProperties").getAttribute("Target"));
	}

	@Test(expected = CertPathBuilderException.class)
	public void refusesAnUntrustedSigner() throws Exception {
		KeyStore.PrivateKeyEntry untrusted = StandInPki.card("untrusted");
		XadesSignatureBuilder.signXades(DATE, untrusted.getPrivateKey(), (X509Certificate) untrusted.getCertificate(),
				"sig1", "set1", Collections.<String, byte[]> emptyMap());
	}

	private static Element parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/**
	 * Searches all descendants in document order and returns the first match, or null when none
	 * matches.
	 */
	private static Element first(Element e, String namespace, String name) {
		return (Element) e.getElementsByTagNameNS(namespace, name).item(0);
	}

	private static byte[] sha1(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(data);
	}

	private static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
