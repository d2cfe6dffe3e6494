package com.raltafen.clm.security.remote;

import java.io.Serializable;
import java.util.UUID;

/**
 * Classe encapsulant une requete Handshake et son resultat
 * 
 */
public class HandshakeData implements Serializable {

	private static final long serialVersionUID = -3209947263647101787L;
	
	private byte[] bytes;
	/**
	 * Stays null until the handshake result is set.
	 */
	private byte[] result = null;
	/**
	 * A random id assigned at construction; setUuid replaces it.
	 */
	private UUID uuid = UUID.randomUUID();

	/**
	 * Constructeur de la classe.
	 * 
	 * @param b
	 *            le byte Array a soumettre à l'inteface de signature Handshake
	 *            de la carte CPS
	 */
	public HandshakeData(byte[] b) {
		// The array is stored without copying, so later changes made by the caller show up here.
		this.bytes = b;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public byte[] getResult() {
		return result;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setBytes(byte[] b) {
		this.bytes = b;
	}

	public void setResult(byte[] result) {
		this.result = result;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}
}
