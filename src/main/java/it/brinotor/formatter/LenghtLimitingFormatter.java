/*
 * Caps a length at a fixed limit before passing it to the inherited length formatting, so larger
 * values display as the limit itself.
 */
package it.brinotor.formatter;

public class LenghtLimitingFormatter extends LengthFormatter {

	private final NumberLimiter<Float> limiter;

	/**
	 * Uses the parent's default decimal and unit sizes.
	 */
	public LenghtLimitingFormatter(float limit) {
		limiter = new NumberLimiter<Float>(limit);
	}

	public LenghtLimitingFormatter(float limit, float decimalRelSize,
			float unitRelSize) {
		super(decimalRelSize, unitRelSize);
		limiter = new NumberLimiter<Float>(limit);
	}

	public CharSequence formatLength(Float length, String unit) {
		return super.formatLength(limiter.limit(length), unit);
	}

}
