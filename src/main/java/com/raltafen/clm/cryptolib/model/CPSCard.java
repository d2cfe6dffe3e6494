package com.raltafen.clm.cryptolib.model;

import java.io.Serializable;

/**
 * Informations de la carte CPS. Carried by DirectAuthenticationData, which is
 * serialized with it.
 */
public class CPSCard implements Serializable {

	private static final long serialVersionUID = 1L;
}
