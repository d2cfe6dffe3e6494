/*
 * Builds the trust chain of an X509 certificate from certificates packaged as JKS resources on the
 * classpath. build merges four truststores into PKIX trust anchors and offers four keystores as
 * Collection cert stores of candidate intermediates. It then runs the PKIX builder with revocation
 * checks off and returns the path it finds, followed by the anchor certificate. Nothing is cached,
 * so each call re-reads all eight keystores.
 */
package com.raltafen.clm.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Classe utilitaire permettant de retrouver la chaine de confiance d'un
 * certificat X509.
 * 
 */
public class CertificatePathBuilder {

	/**
	 * Password used to open every keystore read by loadKs.
	 */
	private static final char[] PASS = "changeit".toCharArray();
	
	/**
	 * Collects the certificate of every alias in a classpath JKS resource. A missing resource
	 * gives a null stream, and KeyStore.load then creates an empty keystore, so the result is an
	 * empty set instead of an error.
	 */
	private static Set<X509Certificate> loadKs(String path) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		InputStream is = null;
		try {
			is = CertificatePathBuilder.class.getClassLoader().getResourceAsStream(path);
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(is,PASS);
			
			Enumeration<String> en = ks.aliases();
			HashSet<X509Certificate> res = new HashSet<>();
			while (en.hasMoreElements()) {
				res.add((X509Certificate) ks.getCertificate(en.nextElement()));
			}
		
			return res;
		} finally {
			try {
				if (is!=null)
					is.close();
			} catch (IOException e) {
				
			}
		}
	}

	private static Set<TrustAnchor> toTA(Set<X509Certificate> trustedCerts) {
		HashSet<TrustAnchor> trustAnchors = new HashSet<>(trustedCerts.size());
		for (X509Certificate c : trustedCerts) {
			trustAnchors.add(new TrustAnchor(c,null));
		}
		return trustAnchors;
	}
	private static CertStore getStore(Collection<?> collection) {
		CollectionCertStoreParameters csParams = new CollectionCertStoreParameters( collection );
		// Checked exceptions from CertStore.getInstance are rethrown as IllegalStateException, so
		// callers need not declare them.
		try {
			return CertStore.getInstance( "Collection", csParams );
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException("Sould not occur : " + e.getMessage(),e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Sould not occur : " + e.getMessage(),e);
		}
	}
	public static List<X509Certificate> build(X509Certificate target)
			throws CertPathBuilderException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException
			 {
		// Certificate Path Builder
		CertPathBuilder cpb = CertPathBuilder.getInstance("PKIX");
		// Configure certificate selector to select the target certificate
		X509CertSelector selector = new X509CertSelector();
		// Restricting the selector to this exact certificate makes the builder accept only paths
		// that end at target.
		selector.setCertificate(target);

		// Configure builder parameters
		Set<TrustAnchor> taSet = new HashSet<>();
		taSet.addAll(toTA(loadKs("truststoreCps.jks")));
		taSet.addAll(toTA(loadKs("truststoreCpsTest.jks")));
		taSet.addAll(toTA(loadKs("truststoreIgcSante.jks")));
		taSet.addAll(toTA(loadKs("truststoreIgcSanteTest.jks")));
		
		PKIXBuilderParameters params = new PKIXBuilderParameters(
				taSet, selector);
		// Add any Intermediate certificates to the Certificate chain
		params.addCertStore(getStore(loadKs("keystoreCps.jks")));
		params.addCertStore(getStore(loadKs("keystoreCpsTest.jks")));
		params.addCertStore(getStore(loadKs("keystoreIgcSante.jks")));
		params.addCertStore(getStore(loadKs("keystoreIgcSanteTest.jks")));

		// Disable CRLs
		// PKIX Parameters implements Java.security.cert.CertPathParameters
		params.setRevocationEnabled(false);
		// Throws CertPathBuilderException when no chain from target to one of the anchors can be
		// formed from the stores.
		PKIXCertPathBuilderResult cpbr = (PKIXCertPathBuilderResult) cpb
				.build(params);
		List<? extends Certificate> l = cpbr.getCertPath().getCertificates();
		ArrayList<X509Certificate> res = new ArrayList<>(l.size()+1);
		safeAdd(l, res);
		// The PKIX path runs from target up to but not including the anchor, so the anchor
		// certificate is appended last, which is why the capacity is size+1. For T issued by
		// intermediate I, which is signed by truststore root R, the result is [T, I, R].
		// getTrustedCert is non-null here because every anchor was built from a certificate.
		res.add(cpbr.getTrustAnchor().getTrustedCert());
		return Collections.unmodifiableList(res);
	}

	private static void safeAdd(List<? extends Certificate> l,
			ArrayList<X509Certificate> res) {
		// unchecked cast: the path is expected to hold only X509 certificates
		res.addAll((Collection<? extends X509Certificate>) l);
	}
}
