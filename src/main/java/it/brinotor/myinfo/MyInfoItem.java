package it.brinotor.myinfo;

import java.io.Serializable;

/**
 * Equality depends only on url, and two different items both with a null url are never equal.
 * hashCode is not overridden, so hash-based collections do not honour this equality.
 */
public class MyInfoItem implements Serializable{
	/** To do serialization */
	private static final long serialVersionUID = 1624459206599673882L;
	/**
	 * Type codes are kept as plain ints in serialized data, so their values must not change.
	 */
	public final static int INFO_RISE_SET = 0;
	public final static int INFO_WIND = 1;
	public final static int INFO_TIDE= 2;
	public final static int INFO_CURRENT=3;
	public final static int INFO_SNOW_HEIGHT=4;
	public final static int INFO_SKIPASSOPEN=5;
	public final static int INFO_WEAHTER=6;
	public final static int INFO_LAST_KNOW_SNOW_H = 7;
	public final static int INFO_OPEN_OR_CLOSE = 8;
	
	private int type;
	private String url;
	private int position;
	
	public MyInfoItem(int type, String url, int pos){
		this.type = type;
		this.url = url;
		setPosition(pos);
	}
	
	public int getType(){
		return type;
	}
	
	public String getUrl(){
		return url;
	}
	
	public void setPosition(int position){
		this.position = position;
	}
	
	public int getPosition(){
		return position;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean isEqual = object == this;
		if(object instanceof MyInfoItem){
			String url = ((MyInfoItem)object).getUrl();
			if(url != null){
				isEqual = url.equals(this.url);
			}
		}
		return isEqual;
	}
}
