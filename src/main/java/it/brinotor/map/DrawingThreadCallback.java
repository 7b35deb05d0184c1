/*
 * No-op callback whose register, unregister and resetOffset methods do nothing, so subclasses
 * override only what they need.
 */
package it.brinotor.map;

public class DrawingThreadCallback {

	public void unregister(){
		
	}

	public void register(){
		
	}
	
	public void resetOffset(){
		
	}
}
