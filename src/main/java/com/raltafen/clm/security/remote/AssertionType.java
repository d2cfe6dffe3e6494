package com.raltafen.clm.security.remote;

/**
 * Modes d'authentifications disponibles lors d'une authentification web.</br>
 * 
 */
public enum AssertionType {
	/**
	 * Declaration order fixes ordinal(); reordering changes ordinals and compareTo results.
	 */
	STANDARD,//Authentification "normales"

	ADR,//Utilisation d'un lecteur VitaleV2
	
	PEM,//Utilisation d'un lecteur AxaltoPEM
	
	ECV,//Utilisation d'un lecteur Gemalto Ecv
	
	TPG;//Utilisation d'un lecteur PRO-IDCICP ou Bull-CPS
}
