/*
 * Serializable holder for the state of one direct authentication: the card, its situation and key
 * store info, any error text, the XADES, SAML and PAOS data objects, and pending handshakes keyed
 * by UUID. Fields are plain get/set pairs; the only logic is the map set up in the constructor and
 * toString.
 */
package com.raltafen.clm.security.remote;

import com.raltafen.clm.cryptolib.model.CPSCard;
import com.raltafen.clm.cryptolib.model.CPSKeyStoreInfo;
import com.raltafen.clm.cryptolib.model.Situation;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DirectAuthenticationData implements Serializable {

	private static final long serialVersionUID = -7271775068428124053L;

	/**
	 * Type de CPS utilisée
	 */
	private String cardType;

	/**
	 * Erreur rencontrée lors de l'authentification
	 */
	private String error;

	/**
	 * Liste des Handshake à effectuer.
	 */
	private Map<UUID, HandshakeData> handshakeDatas;

	/**
	 * Informations de la CPS
	 */
	private CPSCard cpsCard;

	/**
	 * Situation de la CPS
	 */
	private Situation situation;

	/**
	 * Structure contenant les données XADES
	 */
	private XadesData xadesData;
	private SAMLData samlData;
	private PAOSData paosData;
	private CPSKeyStoreInfo keyStoreInfo;

	/**
	 * Starts with an empty ConcurrentHashMap, so handshakes can be added and read from several
	 * threads at once, and getHandshakeDatas returns a non-null map until setHandshakeDatas is
	 * given null.
	 */
	public DirectAuthenticationData() {
		handshakeDatas = new ConcurrentHashMap<UUID, HandshakeData>();
	}

	public String getError() {
		return error;
	}

	/**
	 * Returns the stored map itself, so callers add or complete handshakes directly on this
	 * object's state.
	 */
	public Map<UUID, HandshakeData> getHandshakeDatas() {
		return handshakeDatas;
	}

	public XadesData getXadesData() {
		return this.xadesData;
	}

	public void setError(String error) {
		this.error = error;
	}

	/**
	 * The map is stored as given, replacing the concurrent one made by the constructor.
	 */
	public void setHandshakeDatas(Map<UUID, HandshakeData> handshakeDatas) {
		this.handshakeDatas = handshakeDatas;
	}

	public void setXadesData(XadesData xadesData) {
		this.xadesData = xadesData;
	}

	public SAMLData getSamlData() {
		return this.samlData;
	}

	public void setSamlData(SAMLData samlData) {
		this.samlData = samlData;
	}

	public PAOSData getPaosData() {
		return this.paosData;
	}

	public void setPaosData(PAOSData paosData) {
		this.paosData = paosData;
	}

	public CPSCard getCpsCard() {
		return this.cpsCard;
	}

	public void setCpsCard(CPSCard cpsCard) {
		this.cpsCard = cpsCard;
	}

	public Situation getSituation() {
		return situation;
	}

	public void setSituation(Situation situation) {
		this.situation = situation;
	}

	public CPSKeyStoreInfo getKeyStoreInfo() {
		return keyStoreInfo;
	}

	public void setKeyStoreInfo(CPSKeyStoreInfo keyStoreInfo) {
		this.keyStoreInfo = keyStoreInfo;
	}

	@Override
	public String toString() {
		// Builds a one-line dump of every field; nested objects and the handshake map print
		// through their own toString.
		return "DirectAuthenticationData [cardType=" + cardType + ", error=" + error + ", handshakeDatas="
				+ handshakeDatas + ", cpsCard=" + cpsCard + ", situation=" + situation + ", xadesData=" + xadesData
				+ ", samlData=" + samlData + ", paosData=" + paosData + ", keyStoreInfo=" + keyStoreInfo + "]";
	}

}
