/*
 * Final DecodingException subtype that only passes its message to the superclass constructor.
 */
package app.core;

public final class ParseFailure extends DecodingException {
	public ParseFailure(String msg) {
		super(msg);
	}
}
