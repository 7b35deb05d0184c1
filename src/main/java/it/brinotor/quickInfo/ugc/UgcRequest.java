/*
 * Empty base type for UGC requests, built through subclasses or same-package code.
 */
package it.brinotor.quickInfo.ugc;

// Classe Generica
public class UgcRequest {

	protected UgcRequest()
	{}

}
