/*
 * Package-private holder for a single short category constant.
 */
package it.brinotor.quickInfo.ugc;

class UgcCategory {
	static final short FEATURE_NAV_PSGIIO=214;
}
