/*
 * Declares backend calls as methods that return NetworkRequest. Annotations map each method to its
 * request type, name the parameter for each argument, and add fixed parameters.
 */
package it.brinotor.net;

import com.evvetro.core.network.NetworkRequest;
import com.evvetro.core.network.RequestInterface;
import com.evvetro.core.network.RequestProxy;

/**
 *
 * Request interface
 *
 */
public interface BrinotorRequestInterface extends RequestInterface{


    /**
     * Each products request sends api_version=2 and client_type=mobile as well as usertoken and
     * lang.
     */
    @RequestProxy.RequestParams(names={"api_version", "client_type"}, values={"2", "mobile"})
    @BrinotorNetworkManager.RequestTag(BrinotorRequestType.PRODUCTS)
    NetworkRequest getProducts(@RequestProxy.ParamName("usertoken") String usertoken, @RequestProxy.ParamName("lang")int lang);

    @BrinotorNetworkManager.RequestTag(BrinotorRequestType.PRODUCTS_PURCHASE)
    NetworkRequest doPurchase(@RequestProxy.ParamName("receipt") String receipt);



}
