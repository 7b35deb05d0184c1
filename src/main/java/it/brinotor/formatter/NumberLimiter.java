/*
 * Returns the smaller of a value and a fixed limit, compared as floats; null passes through.
 */
package it.brinotor.formatter;

public class NumberLimiter<T extends Number> {

	final T limit;

	public NumberLimiter(T limit) {
		this.limit = limit;
	}
	
	public T limit(T number){
		return number == null ? null : (number.floatValue() < limit.floatValue() ? number : limit);
	}

}
