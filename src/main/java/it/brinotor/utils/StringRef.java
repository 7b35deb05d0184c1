package it.brinotor.utils;

/**This class wrap a string and has a toString() method which returns the string*/
public class StringRef {
	/**
	 * Mutable holder so a method can hand back a string through its argument; toString returns
	 * null while unset.
	 */
	public String string;
	
	public String toString() {
		return string;
	}
}
