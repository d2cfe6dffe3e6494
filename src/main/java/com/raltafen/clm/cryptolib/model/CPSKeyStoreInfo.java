package com.raltafen.clm.cryptolib.model;

import java.io.Serializable;

/**
 * Informations du magasin de clefs de la carte CPS. Carried by DirectAuthenticationData, which is
 * serialized with it.
 */
public class CPSKeyStoreInfo implements Serializable {

	private static final long serialVersionUID = 1L;
}
