/*
 * Styles a unit label through a SpannableProvider, optionally padding it with a space on each
 * side. Subclasses reuse formatUnit and the static provider factory.
 */
package it.brinotor.formatter;

import it.brinotor.formatter.sp.Absolute;
import it.brinotor.formatter.sp.Relative;
import it.brinotor.formatter.sp.Zero;

public class UnitFormatter {

	/**
	 * Tolerance for comparing float sizes against 0 and 100.
	 */
	private static final float SIZE_MARGIN = 0.001f;

	private final boolean spaced;

	private final SpannableProvider unitProvider;

	public UnitFormatter(SpannableProvider provider) {
		this(false, provider);
	}

	public UnitFormatter(boolean spaced, SpannableProvider provider) {
		this.spaced = spaced;
		this.unitProvider = provider;
	}

	public UnitFormatter(float relativeSize) {
		this(false, relativeSize);
	}

	public UnitFormatter(boolean spaced, float relativeSize) {
		this(spaced, buildProvider(false, relativeSize));
	}

	protected boolean isSpaced() {
		return spaced;
	}

	protected SpannableProvider getUnitProvider() {
		return unitProvider;
	}

	public CharSequence formatUnit(String unit) {

		final String string = isSpaced() ? (" " + unit + " ") : unit;

		return unitProvider.getSpannable(string);
	}

	protected static SpannableProvider buildProvider(boolean absolute,
			float relativeSize) {
		// Sizes within SIZE_MARGIN of 0, or of 100 for non-absolute providers, yield a Zero
		// provider. Otherwise absolute sizes are truncated to int, so 12.9 gives Absolute(12), and
		// other sizes give a Relative provider.
		return Math.abs(relativeSize) < SIZE_MARGIN ? new Zero()
				: (!absolute && Math.abs(relativeSize - 100f) < SIZE_MARGIN) ? new Zero()
						: absolute ? new Absolute((int) relativeSize) : new Relative(
								relativeSize);
	}
}
