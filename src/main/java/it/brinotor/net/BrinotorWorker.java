package it.brinotor.net;

import com.evvetro.core.internal.CoreActivity;
import com.evvetro.core.network.NetworkActivityWorker;

/**
 * Type aware worker which returns CoreActivity for {@link #getActivity()}
 * and BrinotorRequestInterface for {@link #server()}.
 */
public class BrinotorWorker extends NetworkActivityWorker {

    public BrinotorWorker(CoreActivity activity) {
        super(activity);
    }

    /**
     * Assumes the network listener is the CoreActivity given to the constructor.
     */
    public CoreActivity getActivity() {
        return (CoreActivity) getNetworkListener();
    }

    @Override
    public BrinotorRequestInterface server() {
        // Narrows the server proxy to the interface returned by getRequestInterfaceClass.
        return (BrinotorRequestInterface) super.server();
    }
}
