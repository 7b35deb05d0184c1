/*
 * Response for the products request: a count and a list of wrappers, each holding one product.
 * preProcess walks the tree, replacing a missing list with an empty one and calling preProcess on
 * each wrapper and on each non-null product inside it.
 */
package it.brinotor.net.model;

import com.evvetro.core.network.NetworkRequest;

import java.util.ArrayList;
import java.util.List;

public class ProductsList implements NetworkRequest.JSONFromServer{
	public int total_objects;
	public List<ProductWrapper> in_app_products;
	
	public ProductsList(){
	}
	
	@Override
	public ProductsList preProcess() {
		if(in_app_products == null) in_app_products = new ArrayList<ProductWrapper>();
		// The list itself is null-checked, but each element must be non-null.
		for(int i = 0; i<in_app_products.size(); i++)
			in_app_products.get(i).preProcess();
		return this;
	}
	
	public static class ProductWrapper implements NetworkRequest.JSONFromServer{
		
		public Product in_app_product;
		
		public ProductWrapper(){
		}
		
		@Override
		public ProductWrapper preProcess() {
			// A wrapper with no product is left as it is.
			if(in_app_product != null)
				in_app_product.preProcess();
			return this;
		}
		
	}
	
	
}
