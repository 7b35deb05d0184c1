/*
 * Binds the shared provider class to the authority GeoItems uses for its content URI.
 */
package it.brinotor.common;

public class GeoItemsContentProvider extends
		it.brinotor.providers.GeoItemsContentProvider {

	public GeoItemsContentProvider() {
		super("it.brinotor.singleAppEuropeHD.GeoItemsContentProvider");
	}

}
