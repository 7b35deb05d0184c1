/*
 * Declares a static native test helper; its work happens outside Java.
 */
package galberio.test;

public class TestUtils {
	
	static public native void createOneThousandNavGeoPoint();

}
