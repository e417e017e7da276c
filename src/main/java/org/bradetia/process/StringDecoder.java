/*
 * Turns encoded strings back into text by XORing each character with one of two constant keys. The
 * class is also a RuntimeException whose constructors all throw once the clock passes a fixed
 * instant. decode only delegates to decodeText.
 */
package org.bradetia.process;

import java.util.Date;

public class StringDecoder extends RuntimeException {
	
	public static String decodeText(Object object)  {
		// The argument must be a String: any other type throws ClassCastException, and null throws
		// NullPointerException on length().
		String str = (String) object;
		int length = str.length();
		char[] c = new char[length];
		int secondKey = (3 ^ 5) << 4 ^ (3 ^ 5) << 1;
		int firstKey = (3 ^ 5) << 3 ^ (2 ^ 5);
		// Keys alternate from the end, so for length 3 index 2 uses firstKey, index 1 secondKey
		// and index 0 firstKey again; a position's key depends on its distance from the last
		// character.
		int at = length - 1;
		// walks backwards from the last character, alternating both keys
		while (at >= 0) {
			c[at] = (char) (str.charAt(at) ^ firstKey);
			at--;
			// Ends the loop when an odd length runs out after a firstKey step.
			if (at < 0) {
				break;
			}
			c[at] = (char) (str.charAt(at) ^ secondKey);
			at--;
		}
		String result = new String(c);
		return result;
	}

	public static String decode(Object object) { return decodeText(object); }
	
	public StringDecoder() throws Throwable {
		super();
		// The check runs after super, so the exception object is already built when the Throwable
		// replaces it; each constructor declares throws Throwable for this reason.
		Date limit = new Date(1585778400613L);
		if (new Date().after(limit) == true) {
			throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
		}
	}

	public StringDecoder(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace) throws Throwable {
		super(message, cause, enableSuppression, writableStackTrace);
		Date limit = new Date(1585778400613L);
		if (new Date().after(limit) == true) {
			throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
		}	
	}

	public StringDecoder(final String message, final Throwable cause) throws Throwable {
		super(message, cause);
		Date limit = new Date(1585778400613L);
		if (new Date().after(limit) == true) {
			throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
		}

	}
		
	public StringDecoder(final String message) throws Throwable {
		super(message);
		Date limit = new Date(1585778400613L);
		if (new Date().after(limit) == true) {
			throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
		}
	}

	public StringDecoder(final Throwable cause) throws Throwable {
		super(cause);
		Date limit = new Date(1585778400613L);
		if (new Date().after(limit) == true) {
			throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
		}
	}

}
