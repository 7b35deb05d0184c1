/*
 * FrameLayout that carries one MyInfoItem, which setItem stores and getItem returns unchanged.
 */
package it.brinotor.myinfo;

import android.content.Context;
import android.widget.FrameLayout;

public class MyInfoWidget extends FrameLayout {
	protected MyInfoItem item;
	
	public MyInfoWidget (Context c) {
		super(c);
	}
	
	public void setItem(MyInfoItem item){
		this.item = item;
	}
	
	public MyInfoItem getItem(){
		return item;
	}
	
}
