/*
 * Plain mutable record for one feature trial: its type, last check time, start time, started flag,
 * days used and store product id, as persisted by BackedupCountersManager.
 */
package it.brinotor.backup;

public class BackedupCounter {	
    private int mTrialType;
    private Long mTime;
    private Long mStart;
    private int mCounter;
    private boolean mEnabled;
    private String mProductStoreID;
    
    /**
     * Number of counter types; the manager keeps exactly this many counters and uses each type
     * value as its Vector index.
     */
    public static final int BACKEDUP_FEATURES_COUNT = 3;

	/**
	 * The values 0 to 2 index the counter list.
	 */
	public class BACKUP_COUNTER_TYPE {
		public static final int ADVANCED_MAP_OPTIONS = 0;
		public static final int BRINOTOR_PLUS = 1;
		public static final int ENHANCED_NAVIGATION_MODULE = 2;
	}

	public BackedupCounter(int trialType) {
    	mTrialType = trialType;
    	mTime = (long) 0;
    	mStart = (long) 0;
    	mCounter = 0;
    	mEnabled = false;
    	// The product id starts empty rather than null, because the manager writes it with
    	// writeUTF.
    	mProductStoreID = "";
    }
    
    public BackedupCounter(int trialType, long time, long start, boolean enabled, int counter, String productID) {
    	mTrialType = trialType;
    	mTime = time;
    	mCounter = counter;
    	// A start of 0 falls back to time: (type, 1000, 0, ...) gives a start of 1000.
    	mStart = start == 0 ? time : start;
    	mEnabled = enabled;
    	mProductStoreID = productID;
    }
    	
    public int getmTrialType() {
		return mTrialType;
	}

	public void setmTrialType(int mFeatureType) {
		this.mTrialType = mFeatureType;
	}
	
    public int getmCounter() {
		return mCounter;
	}

	public void setmCounter(int mCounter) {
		this.mCounter = mCounter;
	}
	
	public boolean ismEnabled() {
		return mEnabled;
	}

	public void setmEnabled(boolean mEnabled) {
		this.mEnabled = mEnabled;
	}

	public Long getmTime() {
		return mTime;
	}

	public void setmTime(Long mTime) {
		this.mTime = mTime;
	}

	public Long getmStart() {
		return mStart;
	}

	public void setmStart(Long mStart) {
		this.mStart = mStart;
	}

	public String getmProductStoreID() {
		return mProductStoreID;
	}

	public void setmProductStoreID(String mProductStoreID) {
		this.mProductStoreID = mProductStoreID;
	}
		
}
