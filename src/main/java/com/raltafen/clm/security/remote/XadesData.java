package com.raltafen.clm.security.remote;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Classe encapsulant les informations nécessaires à une authentification XADES
 * 
 * 
 */
public class XadesData implements Serializable {

	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = -1636086944920422514L;

	/**
	 * Section de la signature ds:SignedObject contenant xdsig:Manifest. Util
	 * pour la verification de la signature
	 */
	private Node manifest = null;

	/**
	 * Section de la signature ds:SignatureProperty. Util pour la verification de la signature
	 */
	private Node signatureProperties = null;

	/**
	 * Date de signature Donnees techniques
	 */
	private Date signatureTime = null;

	/**
	 * Manifest Id XML Donnees techniques
	 */
	private String manifestId = null;

	/**
	 * Signature Id XML Donnees techniques
	 */
	private String signatureId = null;

	/**
	 * Resultat des operations, peut etre "" si tout c'est bien passé
	 */
	private String result = null;
	
	/**
	 * Submission Set id utilisé lors de l'opération
	 */
	private String submissionSetId = null;

	/**
	 * Set des references par ID, digest souhaité
	 */
	private Map<String, byte[]> references = null;

	/**
	 * The map is returned as stored, so callers can modify it. It is null until set.
	 */
	public Map<String, byte[]> getReferences() {
		return references;
	}

	public void setReferences(Map<String, byte[]> references) {
		this.references = references;
	}

	public String getSubmissionSetId() {
		return submissionSetId;
	}

	public void setSubmissionSetId(String submissionSetId) {
		this.submissionSetId = submissionSetId;
	}

	/**
	 * The nodes are shared by reference with their DOM document and are not copied.
	 */
	public Node getManifest() {
		return manifest;
	}

	public Node getSignatureProperties() {
		return signatureProperties;
	}

	/**
	 * Date is mutable and returned as stored, so changing it changes the stored time.
	 */
	public Date getSignatureTime() {
		return signatureTime;
	}

	public String getManifestId() {
		return manifestId;
	}

	public String getSignatureId() {
		return signatureId;
	}

	public void setManifest(Node manifest) {
		this.manifest = manifest;
	}

	public void setSignatureProperties(Node signatureProperties) {
		this.signatureProperties = signatureProperties;
	}

	public void setSignatureTime(Date signatureTime) {
		this.signatureTime = signatureTime;
	}

	public void setManifestId(String manifestId) {
		this.manifestId = manifestId;
	}

	public void setSignatureId(String signatureId) {
		this.signatureId = signatureId;
	}

	/**
	 * null means no result was set yet, which is different from the empty string.
	 */
	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
