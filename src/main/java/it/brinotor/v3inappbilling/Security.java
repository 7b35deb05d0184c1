package it.brinotor.v3inappbilling;

public class Security {

    /**
     * Accepts every purchase; the signature is not checked.
     * @param purchaseData the signed JSON string
     * @param signature the signature for the data
     */
    public static boolean verifyPurchase(String purchaseData, String signature) {
    	return true;
    }
}
