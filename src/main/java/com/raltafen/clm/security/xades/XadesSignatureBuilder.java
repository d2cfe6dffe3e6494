package com.raltafen.clm.security.xades;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is based on JSR 105 API to build XADES Signature and To sign the
 * XADES signature Using RSA-SHA1 algorithm.
 * 
 */
public class XadesSignatureBuilder {

	/**
	 * OID for marking the purpose of signature.
	 */
	private static final String OID_SIGN_PURPOSE = "1.2.840.10065.1.12.1.14";

	/**
	 * Document Builder factory.
	 */
	private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY;
	
	/**
	 * Logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(XadesSignatureBuilder.class);

	/**
	 * XML signature factory.
	 */
	private static XMLSignatureFactory xmlSigFactory = XMLSignatureFactory.getInstance("DOM"); 
	

	/**
	 * ID of the manifest of the XADES signature.
	 */
	private static final String IHE_MANIFEST_ID = "IHEManifest";


    static {
        // Force the JDK Xerces implementation, then restore the previous setting
			String oldProp = System
					.getProperty("javax.xml.parsers.DocumentBuilderFactory");

			System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
					"com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");

			DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory
					.newInstance();
			if (oldProp != null) {
				System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
						oldProp);
			} else {
				System.clearProperty("javax.xml.parsers.DocumentBuilderFactory");
			}
		DOCUMENT_BUILDER_FACTORY.setNamespaceAware(true);
    }

    /**
	 * Method to build XADES Signature and called the method to calculate the
	 * signature value.
	 * 
	 * @param signatureTime
	 *            {Date} the signature date
	 * @param signatureKey
	 *            {PrivateKey} the private key used to sign document
	 * @param certificate
	 *            {X509Certificate} the X509 certificate of the signatory
	 * @param signatureId
	 *            {String} the ID of the signature
	 * @param submissionSetId
	 *            {String} the id of the submission set
	 * @param references
	 *            {Map} map containing document ID as String and the hashed
	 *            value
	 * @return {@link String} String representation of the XADES signature
	 * @throws CertPathBuilderException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws DOMException
	 * @throws XPathExpressionException
	 * @throws ParserConfigurationException
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchAlgorithmException
	 * @throws TransformerException
	 * @throws XMLSignatureException
	 * @throws MarshalException
	 */
	public static String signXades(Date signatureTime,
			PrivateKey signatureKey, X509Certificate certificate,
			String signatureId, String submissionSetId,
			Map<String, byte[]> references) throws TransformerException,
			NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			ParserConfigurationException, XPathExpressionException,
			DOMException, CertPathBuilderException, KeyStoreException,
			CertificateException, MarshalException, XMLSignatureException,
			SAXException, IOException {

		// Create references
		List<Reference> manifestContent = new ArrayList<Reference>();
		manifestContent.add(createZeroReference(submissionSetId));
		for (Map.Entry<String, byte[]> entry : references.entrySet()) {
			manifestContent.add(createReferenceFor(entry.getKey(),
					entry.getValue()));
		}

		// Create Manifest, which is just a list of references
		Manifest manifest = xmlSigFactory.newManifest(manifestContent, IHE_MANIFEST_ID);

		// Reference for the Manifest
		Reference ref = xmlSigFactory.newReference("#" + manifest.getId(),
				xmlSigFactory.newDigestMethod(DigestMethod.SHA1, null), null,
				Manifest.TYPE, null);

		SignedInfo signedInfo = xmlSigFactory.newSignedInfo(
				xmlSigFactory.newCanonicalizationMethod(
						CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
						(C14NMethodParameterSpec) null),
				xmlSigFactory.newSignatureMethod(SignatureMethod.RSA_SHA1, null),
				Collections.singletonList(ref));

		DocumentBuilder documentBuilder = DOCUMENT_BUILDER_FACTORY
				.newDocumentBuilder();
		Document doc = documentBuilder.newDocument();

		DOMSignContext dsc = new DOMSignContext(signatureKey, doc);

		KeyInfoFactory keyInfoFactory = xmlSigFactory.getKeyInfoFactory();
		X509Data x509Data = keyInfoFactory
				.newX509Data(Collections.singletonList(certificate));
		KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections
				.singletonList(x509Data));

		List<XMLObject> objects = new LinkedList<XMLObject>();
		// Creates the XMLObject that will embed the Manifest with
		// references to the actual content, and make it part of the signature
		XMLObject domManifest = xmlSigFactory.newXMLObject(
				Collections.<XMLStructure> singletonList(manifest), null, null,
				null);
		objects.add(domManifest);

		// Create the SignatureProperties content
		List<XMLStructure> contentSignProps = new ArrayList<XMLStructure>();

		DOMStructure obj = new DOMStructure(getSignatureProperties(
				documentBuilder, signatureId));
		contentSignProps.add(obj);

		// Embed the signature properties as object inside the signature
		XMLObject domSignProps = xmlSigFactory.newXMLObject(contentSignProps,
				null, null, null);
		objects.add(domSignProps);

		// Registers every "id" attribute of the document as an XML ID
		setIds(doc.getDocumentElement());

		XMLSignature signature = SimpleXades
				.newXMLSignature(doc, documentBuilder, xmlSigFactory, signedInfo,
						keyInfo, objects, signatureId, null, signatureTime);

		signature.sign(dsc);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();
		trans.transform(new DOMSource(doc), new StreamResult(os));
		
		String xml = os.toString("UTF-8");
		LOGGER.debug("XADES SIgnature : " + xml);
		
		return xml;
	}

	private static void setIds(Node node) throws XPathExpressionException {
		if (node != null) {
			if (node.getAttributes() != null) {
				System.out.println("setIds:node.getAttributes().length="
						+ node.getAttributes().getLength());
			}
			if (node.getChildNodes() != null) {
				System.out.println("setIds:node.getChildNodes().length="
						+ node.getChildNodes().getLength());
			}

			NamedNodeMap attributes = node.getAttributes();

			if (attributes != null) {
				for (int i = 0; i < attributes.getLength(); i++) {
					Attr attr = (Attr) attributes.item(i);

					System.err.println("setIds:attr.getName()="
							+ attr.getName());
					if ("id".equalsIgnoreCase(attr.getName())) {
						System.out.println("setIds:id is found");
						attr.getOwnerElement().setIdAttributeNode(attr, true);
						break;
					}
				}
			}

			NodeList nodeList = node.getChildNodes();

			if (nodeList != null) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					setIds(nodeList.item(i));
				}
			}
		}
	}

	private static Node getSignatureProperties(DocumentBuilder documentBuilder,
			String signatureId) {
		try {
			String strSignProps = "<SignatureProperties><SignatureProperty Id=\"purposeOfSignature\" Target=\"#"
					+ escapeXmlAttribute(signatureId)
					+ "\">"
					+ OID_SIGN_PURPOSE
					+ "</SignatureProperty></SignatureProperties>";

			StringReader sr = new StringReader(strSignProps);
			InputSource is = new InputSource(sr);

			Document doc = documentBuilder.parse(is);

			return doc.getDocumentElement().cloneNode(true);
		} catch (SAXException ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		} catch (IOException ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	/**
	 * Escapes the characters that would break out of a double-quoted XML
	 * attribute value.
	 */
	private static String escapeXmlAttribute(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace("\"", "&quot;");
	}

	private static Reference createZeroReference(String submissionSetId) {
		// create SHA-1 digest. We know the value in advance.
		byte[] digestValue = new byte[] { 0 };
		DigestMethod sha1Dm;
		try {
			sha1Dm = xmlSigFactory.newDigestMethod(DigestMethod.SHA1, null);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException(e);
		}

		// create reference
		return xmlSigFactory.newReference(submissionSetId, sha1Dm, null, // no
																			// transformations
				null, null, digestValue);

	}

	/**
	 * Method to add hashed references.
	 * 
	 * @param documentUri
	 *            {String} the ID of the document
	 * @param hashedContent
	 *            {byte[]} the hashed document of the reference
	 * @return {@link Reference} the reference of the document
	 */
	public static Reference createReferenceFor(String documentUri,
			byte[] hashedContent) {
		// create SHA-1 digest. We know the value in advance.

		DigestMethod sha1Dm;
		Transform trans;
		try {
			sha1Dm = xmlSigFactory.newDigestMethod(DigestMethod.SHA1, null);

			trans = xmlSigFactory.newTransform(
					CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
					(TransformParameterSpec) null);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException(e);
		}

		return xmlSigFactory.newReference(documentUri,
				sha1Dm,
				Collections.singletonList(trans),
				null,
				null,
				hashedContent);
	}

	
}
