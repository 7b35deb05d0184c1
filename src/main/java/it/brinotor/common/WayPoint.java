package it.brinotor.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.graphics.Point;
import android.net.Uri;

import it.brinotor.geoViews.GeoItemView;

public class WayPoint extends GeoItems{
	
	private int wayPointId;
	private int no;

	/////////////////////////////////////////////////////////////////////////////////
	private boolean isOvershot;
	private boolean isLast;
	private boolean isFirst;
	private boolean isSelect;

	/**
	 * @return	if isOvershot
	 */
	public boolean isOvershot() {
		return isOvershot;
	}
	
	/**
	 * @param	isOvershot if isOvershot
	 */
	public void setOvershot(boolean isOvershot) {
		this.isOvershot = isOvershot;
	}
	
	/**
	 * @return	if isLast
	 */
	public boolean isLast() {
		return isLast;
	}
	
	/**
	 * @param	isLast  if isLast
	 */
	public void setLast(boolean isLast) {
		this.isLast = isLast;
	}
	
	/**
	 * @return	if isFirst
	 */
	public boolean isFirst() {
		return isFirst;
	}
	
	/**
	 * @param	isFirst  if isFirst
	 */
	public void setFirst(boolean isFirst) {
		this.isFirst = isFirst;
	}
	
	/**
	 * @return	if isSelect
	 */
	public boolean isSelect(){
		return isSelect;
	}
	
	/**
	 * @param	is if isSelect
	 */
	public void setSelect(boolean is){
		this.isSelect = is;
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////

	/**
	 * 
	 * @param x
	 * @param y
	 * @param dbId
	 * @param no
	 */
	public WayPoint(int x, int y, int dbId, int no) {
		super(x, y, dbId);
		// Only this constructor sets wayPointId; the Point constructor leaves it at 0, so getId
		// returns 0 for those.
		wayPointId = dbId;
		this.no = no;
	}
	/**
	 * 
	 * @param point
	 * @param dbId
	 * @param no
	 */
	public WayPoint(Point point, int dbId, int no) {
		super(point, dbId);
		this.no = no;
	}

	/**
	 * 
	 * @return	WayPoint number
	 */
	public int getNo() {
		return no;
	}

	/**
	 * 
	 * @param no the WayPoint number 
	 */
	public void setNo(int no) {
		this.no = no;
	}
	
	@Override
	public GeoItemView createView(Context context) {
		// No view is made for a waypoint; callers get null.
		return null;
	}
	
	public int getId() {
		return wayPointId;
	}
	
	@Override
	public int getType() {
		return 6;
	}
	
	@Override
	protected String serialize() {
		return "hello there! I m a waypoint";
	}
	
	
	public boolean commitOnDb(Context c, int routeId) {
		boolean retValue = false;
		// The waypoint row is added only after the base item is saved, so dbId refers to the saved
		// item.
		if(super.commitOnDb(c)) {
			try {
				// The authority is fixed here, so the insert only reaches this one content
				// provider.
				Uri uri = Uri.parse(String.format("content://%s/WAYPOINT", "it.brinotor.singleAppEuropeHD.GeoItemsContentProvider"));
				ContentValues cv = new ContentValues();
				cv.put("ROUTE_ID",  routeId);
				cv.put("WAYPOINT_ID",  dbId);
				
				c.getContentResolver().insert(uri, cv);
			}
			catch(SQLException e) {
				e.printStackTrace();
			}
			// Returns true once the base save succeeds, even when the waypoint insert throws
			// SQLException.
			retValue = true;
		}
		return retValue;
	}
}
