/*
 * Ties native memory to the life of the Java wrapper through mPeer and mTakeCare.
 */
package galberio;

/**
 * Base of the Java wrappers of native engine objects. mPeer holds the address of the native
 * object; when the wrapper is finalized it releases that object through free(), unless mTakeCare
 * has been cleared because the native object belongs to someone else.
 */
public abstract class NativeObject {

	/**
	 * 0 means there is no native object, and finalize then does nothing.
	 */
	protected long mPeer = 0;
	/**
	 * True by default, so every wrapper owns its native object unless code clears this.
	 */
	protected boolean mTakeCare = true;

	/**
	 * Releases the native object; it may be reached twice (an explicit finalize() and the
	 * collector's), so implementations leave mPeer at 0 once done.
	 */
	protected abstract void free();

	@Override
	public void finalize() {
		if (mTakeCare && mPeer != 0)
			free();
	}
}
