/*
 * Builds a certificate chain for a signing certificate by running the standard PKIX path builder.
 * The trust anchors come from four truststore resources, and intermediate certificates come from
 * four keystore resources. All of these are classpath JKS files read through loadKs. The result
 * lists the built path from the signing certificate onward, followed by the anchor's certificate,
 * with revocation checking turned off.
 */
package com.raltafen.clm.security.xades;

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

public class CertificatePathBuilder{
	
	/**
	 * Every keystore resource opened by loadKs is loaded with this one password.
	 */
	private final static char [] PASS = "changeit".toCharArray();
	/**
	 * Collects the certificate stored under each alias of a classpath JKS resource; the returned
	 * set merges duplicates.
	 */
	private static Set<X509Certificate> loadKs(final String fileName) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		InputStream in = null;
		try {
			in = CertificatePathBuilder.class.getClassLoader().getResourceAsStream(fileName);
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(in, PASS);
			final  Enumeration<String> aliases = ks.aliases();
			final Set<X509Certificate> xc = new HashSet<>();
			while(aliases.hasMoreElements()){
				xc.add((X509Certificate)ks.getCertificate(aliases.nextElement()));
			}
			return xc;
		} finally{
			// A failure to close is swallowed, so it never replaces the returned set or an
			// exception thrown while loading.
			try{
				if(in != null){
					in.close();
				}
			}catch(IOException ioe){
				
			}
		}
	}

	/**
	 * Each certificate becomes an anchor with null name constraints, so no name constraint is
	 * applied at the anchor.
	 */
	private static Set<TrustAnchor> toTA(final Set<X509Certificate> xc){
		final HashSet<TrustAnchor> ta = new HashSet<>(xc.size());
		for(X509Certificate c:xc){
			ta.add(new TrustAnchor(c, null));
		}
		return ta;
	}

	/**
	 * Wraps the collection in an in-memory CertStore; the two checked exceptions are rethrown as
	 * IllegalStateException.
	 */
	private static CertStore getStore(final Collection<?> col){
		CollectionCertStoreParameters ccsp = new CollectionCertStoreParameters(col);
		try {
			return CertStore.getInstance ("Collection", ccsp);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException("Sould not occur : " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Sould not occur : " + e.getMessage(), e);
		}
	}


	public static List<X509Certificate> build(X509Certificate signatureCertificate) throws CertPathBuilderException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException{
		final ArrayList<X509Certificate> chain;
		CertPathBuilder cpb = CertPathBuilder.getInstance("PKIX");
		X509CertSelector cert_selector = new X509CertSelector();
		// Matching exactly this certificate makes it the target that the built path must end at.
		cert_selector.setCertificate(signatureCertificate);
		final Set<TrustAnchor> trustAnchors = new HashSet<>();
		trustAnchors.addAll(toTA(loadKs("truststoreCps.jks")));
		trustAnchors.addAll(toTA(loadKs("truststoreCpsTest.jks")));
		trustAnchors.addAll(toTA(loadKs("truststoreIgcSante.jks")));
		trustAnchors.addAll(toTA(loadKs("truststoreIgcSanteTest.jks")));
		PKIXBuilderParameters pkix_params = new PKIXBuilderParameters(trustAnchors, cert_selector);
		// These stores supply the intermediate certificates the builder may use to link the target
		// to one of the anchors.
		pkix_params.addCertStore(getStore(loadKs("keystoreCps.jks")));
		pkix_params.addCertStore(getStore(loadKs("keystoreCpsTest.jks")));
		pkix_params.addCertStore(getStore(loadKs("keystoreIgcSante.jks")));
		pkix_params.addCertStore(getStore(loadKs("keystoreIgcSanteTest.jks")));
		pkix_params.setRevocationEnabled(false);

		final PKIXCertPathBuilderResult cpr = (PKIXCertPathBuilderResult) cpb.build(pkix_params);
		final List<? extends Certificate> certList = cpr.getCertPath().getCertificates();
		// One extra slot holds the anchor; for example, a path of the signing certificate plus one
		// intermediate gives a final list of three.
		chain = new ArrayList<X509Certificate>(certList.size() + 1);
		safeAdd(certList, chain);
		// the trust anchor is not part of the built path, so it is appended last
		chain.add(cpr.getTrustAnchor().getTrustedCert());
		return Collections.unmodifiableList(chain);
	}

	/**
	 * Appends the built path in its own order, target first, treating each element as an
	 * X509Certificate.
	 */
	private static void safeAdd(final List<? extends Certificate> certList, ArrayList<X509Certificate> chain) {
		chain.addAll((Collection<? extends X509Certificate>)certList);
	}
}
