/*
 * Serializable holder for an assertion kept as a DOM node, together with its issuer and date.
 * Accessors store and return values as given, and assertionPS starts null.
 */
package com.raltafen.clm.security.remote;

import java.io.Serializable;
import java.util.GregorianCalendar;

import org.w3c.dom.Node;

public class SAMLData implements Serializable {
	private static final long serialVersionUID = 1321447911177178001L;

	private GregorianCalendar assertionPSDate;
	private String assertionPSIssuer;
	private Node assertionPS = null;

	public Node getAssertionPS() {
		return assertionPS;
	}

	/**
	 * The argument is stored as the assertion node itself, not a copy.
	 */
	public void setAssertionPS(Node signedAssertion) {
		this.assertionPS = signedAssertion;
	}

	public GregorianCalendar getAssertionPSDate() {
		return assertionPSDate;
	}

	public void setAssertionPSDate(GregorianCalendar assertionPSDate) {
		this.assertionPSDate = assertionPSDate;
	}

	public String getAssertionPSIssuer() {
		return assertionPSIssuer;
	}

	public void setAssertionPSIssuer(String assertionPSIssuer) {
		this.assertionPSIssuer = assertionPSIssuer;
	}

}
