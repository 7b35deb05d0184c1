/*
 * JSON model for one in-app product sent by the backend. The string fields start as empty strings.
 * preProcess replaces a missing screenshot list with an empty one, so screenshot_urls is non-null
 * once it has run.
 */
package it.brinotor.net.model;

import com.evvetro.core.network.NetworkRequest;

import java.util.ArrayList;
import java.util.List;

/**
 Data model for purchasable in-app products
*/
public class Product implements NetworkRequest.JSONFromServer {
    public boolean bought;
    public int duration;
    public boolean expired;
    public boolean is_purchased;
    public int priority;
    public int product_duration;
    public String inapp_product_type = "";
    public String product_name = "";
    public String apple_product_id = "";
    public String description = "";
    public String icon_url = "";
    public String last_modified_by = "";
    public String brinotor_product_id = "";
    public String expired_at = "";
    public String region_code = "";
    public List<String> screenshot_urls;

    @Override
    public Product preProcess() {
        if (screenshot_urls == null) {
            screenshot_urls = new ArrayList<String>();
        }
        return this;
    }

}
