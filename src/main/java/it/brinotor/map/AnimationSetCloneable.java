/*
 * Exposes AnimationSet cloning as a public override; if super.clone throws
 * CloneNotSupportedException, the trace is printed and null is returned.
 */
package it.brinotor.map;

import android.view.animation.AnimationSet;

public class AnimationSetCloneable extends AnimationSet implements Cloneable {

	public AnimationSetCloneable(boolean shareInterpolator) {
		super(shareInterpolator);
	}
	
	@Override
	public AnimationSet clone(){
		AnimationSet o = null;
		try {
			o = super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}
}
