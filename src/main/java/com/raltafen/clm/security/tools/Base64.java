package com.raltafen.clm.security.tools;

/**
 * Encodage Base64 standard (RFC 4648), délégué à java.util.Base64.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Returns the standard Base64 encoding of the bytes, without line breaks.
	 */
	public static byte[] encodeBase64(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
}
