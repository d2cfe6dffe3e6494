package com.raltafen.clm.cryptolib.model;

import java.io.Serializable;

/**
 * Situation d'exercice portée par la carte CPS. Carried by DirectAuthenticationData, which is
 * serialized with it.
 */
public class Situation implements Serializable {

	private static final long serialVersionUID = 1L;
}
