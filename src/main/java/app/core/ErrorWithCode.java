/*
 * Error that carries a message and, only through the second constructor, a numeric code; hasCode
 * tells a real code 0 apart from no code.
 */
package app.core;

public final class ErrorWithCode extends ErrorBase {
    public final boolean hasCode;
    public final int code;
    public final String message;

    public ErrorWithCode(int kind, String str) {
        super(kind);
        this.message = str;
        this.hasCode = false;
        this.code = 0;
    }

    public ErrorWithCode(int kind, int i, String str) {
        super(kind);
        this.hasCode = true;
        this.code = i;
        this.message = str;
    }
}
