package com.raltafen.clm.security;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;

import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Test helper for the stand-in PKI of stubs/pki, which is on the test classpath.
 */
public final class StandInPki {

	private static final char[] PASS = "changeit".toCharArray();

	private StandInPki() {
	}

	/**
	 * The key entry of the stand-in card NAME.p12, under the alias NAME.
	 */
	public static KeyStore.PrivateKeyEntry card(String name) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = StandInPki.class.getClassLoader().getResourceAsStream(name + ".p12")) {
			ks.load(in, PASS);
		}
		return (KeyStore.PrivateKeyEntry) ks.getEntry(name, new KeyStore.PasswordProtection(PASS));
	}

	/**
	 * Registers every Id attribute of the signature's document as an XML ID, then validates the
	 * signature with the key.
	 */
	public static boolean verifies(Element signature, PublicKey key) throws Exception {
		NodeList all = signature.getOwnerDocument().getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (e.hasAttribute("Id")) {
				e.setIdAttribute("Id", true);
			}
		}
		DOMValidateContext context = new DOMValidateContext(key, signature);
		// JDK 17 refuses RSA-SHA1 and SHA-1 under secure validation.
		context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
	}
}
