package com.raltafen.clm.security.xades;

import com.raltafen.clm.security.CertificatePathBuilder;
import com.raltafen.clm.security.tools.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * API Simplifiée pour Xadès On Enveloping Classe à fortement modifier pour le
 * support des XADES variés
 * 
 * 
 */
public class SimpleXades {

	/**
	 * One logger per instance, used only for stream close failures.
	 */
	private Logger logger = Logger.getLogger(SimpleXades.class);

	/**
	 * XPath prefix matching a xades element at or below the context node.
	 */
	private static final String DESCENDANT_OR_SELF = "descendant-or-self::xades:";
	private static final String SIGNED_PROPERTIES = "SignedProperties";

	/**
	 * Only prefix-to-URI lookup is implemented, and only for the xades and xmldsig prefixes. An
	 * expression using any other prefix cannot resolve it.
	 */
	static NamespaceContext NC = new NamespaceContext() {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Iterator getPrefixes(String namespaceURI) {
			return null;
		}

		public String getPrefix(String namespaceURI) {
			return null;
		}

		public String getNamespaceURI(String prefix) {
			if ("xades".equals(prefix))
				return "http://uri.etsi.org/01903/v1.1.1#";
			if ("xmldsig".equals(prefix))
				return "http://www.w3.org/2000/09/xmldsig#";
			return null;
		}
	};

	private SignedInfo si;

	private KeyInfo ki;

	private List<XMLObject> objectList;

	private String signatureId;

	private DocumentBuilder builder;

	private XMLSignatureFactory factory;

	private Element xades;

	private Date signatureTime;

	private Document document;

	/**
	 * Construit une signature XADES
	 * 
	 * @param doc
	 *            le document contenant l'enveloppe de la signature
	 * @param builder
	 *            le builder permettant d'accéder à des ressources XML
	 * @param factory
	 *            la factory ayant servie à générer la signature value
	 * @param si
	 *            infos signées de la signature (output de la signature de la
	 *            smartcard)
	 * @param ki
	 *            infos de la clef de signature (output de la signature de la
	 *            smartcard)
	 * @param objects
	 *            objets de la signature. Confiance on la liste et le contenu
	 * @param id
	 *            id de la signature
	 * @param signatureValueId
	 *            id de la signatureValueId
	 * @param signatureTime
	 *            date de la signature
	 * @return la signature XML complétée de la structure XADES
	 * @throws MarshalException
	 * @throws XMLSignatureException
	 * @throws XPathExpressionException
	 * @throws DOMException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 * @throws SAXException
	 * @throws IOException
	 * @throws CertPathBuilderException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 */
	public static XMLSignature newXMLSignature(Document doc,
			DocumentBuilder builder, XMLSignatureFactory factory, SignedInfo si,
			KeyInfo ki, List<? extends XMLObject> objects, String id,
			String signatureValueId, Date signatureTime) throws MarshalException,
			XMLSignatureException, XPathExpressionException, DOMException,
			NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			SAXException, IOException, CertPathBuilderException, KeyStoreException,
			CertificateException {

		// Adds the XAdES object and its reference, then creates the signature from the rebuilt
		// SignedInfo, the KeyInfo and the extended object list.
		SimpleXades sx = new SimpleXades(doc, builder, factory, si, ki,
				safeCast(objects), id,signatureTime);
		sx.addXades();
		return factory.newXMLSignature(sx.si, sx.ki, sx.objectList,
				sx.signatureId, signatureValueId);
	}

	/**
	 * Unchecked cast without a copy. The constructor copies the list, so the caller's list is
	 * never modified.
	 */
	private static List<XMLObject> safeCast(List<? extends XMLObject> objects) {
		//on fait confiance
		return (List<XMLObject>) objects;
	}

	public SimpleXades(Document doc, DocumentBuilder builder,
			XMLSignatureFactory factory, SignedInfo si, KeyInfo ki,
			List<XMLObject> objects, String id,Date signatureTime) {

		this.document = doc;
		this.builder = builder;
		this.factory = factory;
		this.si = si;
		this.ki = ki;
		// A private copy, so that adding the xades object works even when the caller's list is
		// unmodifiable.
		this.objectList = new ArrayList<>();
		if (objects != null && !objects.isEmpty()){
			this.objectList.addAll(objects);
		}
		this.signatureId = id;
		this.signatureTime = signatureTime;
		// With no time given, the signing time is the moment of construction.
		if (this.signatureTime==null) {
			this.signatureTime = new Date();
		}
	}

	/**
	 * Order matters. The id must exist before Target is written as "#id", and the structure must
	 * exist before it is filled.
	 */
	private void addXades() throws XPathExpressionException, DOMException,
			NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			SAXException, IOException, CertPathBuilderException, KeyStoreException, CertificateException {

		updateSignatureId();

		insertXadesStructure();

		populateXadesData();
	}

	private void insertXadesStructure() throws SAXException, IOException,
			XPathExpressionException, DOMException, NoSuchAlgorithmException,
			InvalidAlgorithmParameterException {

		xades = loadDocFragment("XadesBase.xml");

		//Manage ID of Signed Properties
		Attr id = (Attr) get(xades, DESCENDANT_OR_SELF + SIGNED_PROPERTIES + "/@Id");
		// Registers Id as an XML ID so that a same-document reference can resolve it. The
		// reference below is fixed to "#S0-SignedProperties", so it resolves only if the
		// template's Id has that value. A template without the attribute makes get return null and
		// this line throw NullPointerException.
		id.getOwnerElement().setIdAttributeNode(id, true);

		set(xades,DESCENDANT_OR_SELF + "QualifyingProperties/@Target","#" + signatureId);

		//Creation de l'objet xades
		XMLObject obj = factory.newXMLObject(Collections
				.singletonList(new DOMStructure(xades)), null,
				null, null);
		objectList.add(obj);

		//Creation de la reference  xades
		DigestMethod dm = factory.newDigestMethod(DigestMethod.SHA1, null);
		// Uses the same xades namespace URI as NC, so the two must change together.
		String type = "http://uri.etsi.org/01903/v1.1.1#" + SIGNED_PROPERTIES;
		Reference ref = factory.newReference("#S0-SignedProperties", dm, null, type,null);
		
		//Copie de la SignedInfo en y ajoutant la reference
		List<Reference> refList = si.getReferences();
		List<Reference> refList2 = new ArrayList<>(refList.size()+1);
		refList2.addAll(refList);
		refList2.add(ref);
		si = factory.newSignedInfo(si.getCanonicalizationMethod(), si.getSignatureMethod(), refList2 ,si.getId());
	}

	private void populateXadesData() throws XPathExpressionException,
			DOMException, NoSuchAlgorithmException, SAXException, IOException, CertPathBuilderException, InvalidAlgorithmParameterException, KeyStoreException, CertificateException {

		set(xades, DESCENDANT_OR_SELF + "SigningTime", getDateTimeStr());

		Node sc = get(xades, DESCENDANT_OR_SELF+ "SigningCertificate");

		// Assumes the first KeyInfo entry is X509Data and that its first item is the signer's
		// certificate. Otherwise a ClassCastException or IndexOutOfBoundsException is thrown.
		X509Data x509Data = (X509Data) ki.getContent().get(0);
		X509Certificate target = (X509Certificate) x509Data.getContent().get(0);
		
		// One fingerprint element is appended per certificate, in path order from target to
		// anchor.
		List<X509Certificate> chain = CertificatePathBuilder.build(target);
		for (X509Certificate c : chain) {
			Element certFp = generateCertFingerprint(c);
			// Makes the fragment belong to sc's document, since appendChild rejects nodes owned by
			// another document.
			sc.getOwnerDocument().adoptNode(certFp);
			sc.appendChild(certFp);
		}

	}

	private String getDateTimeStr() {
		// Formatted in the JVM default time zone as an xs:dateTime. With pattern XXX the offset is
		// written like +01:00.
		return new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(signatureTime.getTime());
	}

	private void updateSignatureId() {
		// A null or blank id is replaced so that Target never becomes a bare "#".
		if (signatureId == null || signatureId.trim().length() == 0) {
			signatureId = UUID.randomUUID().toString();
		}
	}

	private Element generateCertFingerprint(X509Certificate c)
			throws XPathExpressionException, DOMException, SAXException,
			IOException, CertificateEncodingException, NoSuchAlgorithmException {

		// A fresh fragment is loaded for each certificate because each one is filled and appended
		// separately.
		Element e = loadDocFragment("CertBase.xml");
		set(e, DESCENDANT_OR_SELF + "DigestValue", digestSha1(c));
		set(e, "//xmldsig:X509IssuerName", c.getIssuerX500Principal().getName());
		set(e, "//xmldsig:X509SerialNumber", c.getSerialNumber().toString());
		return e;
	}

	private String digestSha1(X509Certificate c) throws NoSuchAlgorithmException,
			CertificateEncodingException {
		// The digest covers the DER encoding of the certificate and is returned as Base64.
		MessageDigest md = MessageDigest.getInstance("SHA1");
		byte[] digest = md.digest(c.getEncoded());
		return new String(Base64.encodeBase64(digest));
	}

	private void set(Element e, String path, String value)
			throws XPathExpressionException, DOMException {
		// A path that matches nothing gives null here, and the next step then throws
		// NullPointerException.
		Node n = get(e, path);
		// Check node type, text or attribute
		if (n instanceof Attr) {
			Attr attr = (Attr) n;
			attr.setValue(value);
		} else
			n.setTextContent(value);
	}

	/**
	 * Returns the first match in document order, or null. A new XPath is created on every call
	 * because XPath objects are not thread-safe.
	 */
	public static Node get(Element e, String path) throws XPathExpressionException {

		XPathFactory xpf = XPathFactory.newInstance();
		XPath xp = xpf.newXPath();
		xp.setNamespaceContext(NC);

		return (Node) xp.evaluate(path, e, XPathConstants.NODE);
	}

	private Element loadDocFragment(String path) throws SAXException,
			IOException {
		InputStream is = null;
		try {
			is = getClass().getClassLoader().getResourceAsStream(path);

			// A missing resource yields a null stream, for which parse throws
			// IllegalArgumentException.
			Document d = builder.parse(is);
			Element e = d.getDocumentElement();
			// Makes a deep copy owned by the target document so it can be inserted there. The
			// parsed document is then discarded.
			return (Element) document.importNode(e,true);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				logger.warn("Minor Exception while closing stream",e);
			}
		}
	}
}
