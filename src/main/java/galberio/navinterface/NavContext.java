package galberio.navinterface;

import galberio.NativeObject;

public class NavContext extends NativeObject {

	private NavContext() {
		// Unlike most native wrappers, this one does not clean itself up, and free() does nothing.
		mTakeCare = false; /// the destruction must be explicitly called
	}

	@Override protected void free() {}
}
