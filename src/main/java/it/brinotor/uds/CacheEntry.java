/*
 * Holds one queued sync job: an operation code, object type, sync type, item UUID and modification
 * date, plus a retry counter that only the two synchronized methods change. Entries are serialized
 * along with the layer that queues them. CacheEntry keeps Object's equals, so a queue finds or
 * removes an entry only if it is the same instance.
 */
package it.brinotor.uds;

import java.io.Serializable;

public class CacheEntry implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private String jobUUID;
	
	private short retryAttempt;
	private short opCode;
	private short objType;
	private short syncType;
	private String itemUUID;
	private double modDate;
	
	public CacheEntry(short op, String objUUID)
	{
		// Leaves the type at TYPE_INVALID (-1), the sync type at SYNC_OP_INVALID (0) and modDate
		// at 0.0.
		this( op, UdsConstants.TYPE_INVALID, UdsConstants.SYNC_OP_INVALID, objUUID, 0.0 );
	}
	
	public CacheEntry(short op, short obj_type, short sync_type, String objUUID, double moddate)
	{
		this.retryAttempt = 0;
		// The job ID is the decimal text of this object's hash code, taken once at construction.
		this.jobUUID = "" + hashCode();
		this.opCode = op;
		this.objType = obj_type;
		this.syncType = sync_type;
		this.itemUUID = objUUID;
		this.modDate = moddate;
	}
	
	public String getJobUUID()
	{
		return this.jobUUID;
	}
	
	public short getOpCode()
	{
		return opCode;
	}
	
	public short getObjType()
	{
		return this.objType;
	}
	
	public void setObjType(short type)
	{
		this.objType = type;
	}
	
	public short getSyncType()
	{
		return this.syncType;
	}
	
	public void setSyncType(short stype)
	{
		this.syncType = stype;
	}
	
	public String getItemUUID()
	{
		return this.itemUUID;
	}
	
	public double getModDate()
	{
		return this.modDate;
	}
	
	public short getRetryAttempt()
	{
		return this.retryAttempt;
	}

	public synchronized short incrementAttempt() {
		
		// Pre-increment returns the new count, so the first call on a fresh entry returns 1.
		return ++retryAttempt;
	}
	
	public synchronized void resetRetryAttempt()
	{	
		retryAttempt = 0;
	}

	@Override
	public String toString() {
		return "CacheEntry [jobUUID=" + jobUUID + ", retryAttempt="
				+ retryAttempt + ", opCode=" + opCode + ", objType=" + objType
				+ ", syncType=" + syncType + ", " + (itemUUID != null ? "objUUID="
				+ itemUUID + ", " : "") + "modDate=" + modDate + "]";
	}
	
	
}
