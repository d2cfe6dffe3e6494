/*
 * Checks both CertificatePathBuilder classes against the key entries from StandInPki.card: for the
 * signer, each must return the chain stored with its key, and the xades one must throw
 * CertPathBuilderException for the untrusted card.
 */
package com.raltafen.clm.security;

import static org.junit.Assert.assertEquals;

import java.security.KeyStore;
import java.security.cert.CertPathBuilderException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Both certificate path builders, on the stand-in PKI.
 */
public class CertificatePathBuilderTest {

	@Test
	public void bothBuildersChainTheSignerToItsRoot() throws Exception {
		KeyStore.PrivateKeyEntry signer = StandInPki.card("signer");
		// signer, intermediate, root
		List<Certificate> chain = Arrays.asList(signer.getCertificateChain());
		X509Certificate target = (X509Certificate) signer.getCertificate();

		// List equality compares element by element, so each builder must return the certificates
		// in the stored order, with the signer first.
		assertEquals(chain, CertificatePathBuilder.build(target));
		assertEquals(chain, com.raltafen.clm.security.xades.CertificatePathBuilder.build(target));
	}

	@Test(expected = CertPathBuilderException.class)
	public void xadesBuilderRefusesAnUntrustedCertificate() throws Exception {
		com.raltafen.clm.security.xades.CertificatePathBuilder
				.build((X509Certificate) StandInPki.card("untrusted").getCertificate());
	}
}
