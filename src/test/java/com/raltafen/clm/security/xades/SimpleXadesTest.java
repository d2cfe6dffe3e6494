/*
 * Builds a SignedInfo with one reference to an Object whose Id is obj1, lets
 * SimpleXades.newXMLSignature add XAdES to it, signs into the document and checks the result. The
 * assertions expect newXMLSignature to add one object and one reference of its own. They also
 * expect the signature to validate with the signer's public key through StandInPki.verifies, which
 * registers the Id attributes so that the references resolve.
 */
package com.raltafen.clm.security.xades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltafen.clm.security.StandInPki;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XAdES added by newXMLSignature to a signature that the caller built.
 */
public class SimpleXadesTest {

	@Test
	public void addsXadesToTheCallersSignature() throws Exception {
		KeyStore.PrivateKeyEntry signer = StandInPki.card("signer");
		X509Certificate certificate = (X509Certificate) signer.getCertificate();
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// The same builder is passed to newXMLSignature, so any document it creates there is
		// namespace aware too.
		dbf.setNamespaceAware(true);
		DocumentBuilder builder = dbf.newDocumentBuilder();
		Document doc = builder.newDocument();
		Element data = doc.createElement("Data");
		data.setTextContent("content");
		// unmodifiable: SimpleXades must add its object to a list of its own
		List<XMLObject> objects = Collections.singletonList(
				factory.newXMLObject(Collections.singletonList(new DOMStructure(data)), "obj1", null, null));
		SignedInfo si = factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod(SignatureMethod.RSA_SHA1, null),
				Collections.singletonList(factory.newReference("#obj1", factory.newDigestMethod(DigestMethod.SHA256, null))));
		KeyInfoFactory kif = factory.getKeyInfoFactory();
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(certificate))));

		// newXMLSignature only builds the signature; sign below writes it through a DOMSignContext
		// whose parent is the empty document, so the Signature element becomes the document root
		// that verifies is given.
		XMLSignature signature = SimpleXades.newXMLSignature(doc, builder, factory, si, ki, objects, "sig2", null,
				new Date());
		signature.sign(new DOMSignContext(signer.getPrivateKey(), doc));

		// Two of each: the caller's obj1 object and its reference, plus the one that
		// newXMLSignature adds.
		assertEquals(2, signature.getObjects().size());
		assertEquals(2, signature.getSignedInfo().getReferences().size());
		assertTrue(StandInPki.verifies(doc.getDocumentElement(), certificate.getPublicKey()));
	}
}
