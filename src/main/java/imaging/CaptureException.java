/*
 * A capture that failed, with its cause and a reason code.
 */
package imaging;

public final class CaptureException extends Exception {
    public final int reason;

    public CaptureException(String message, Throwable cause, int reason) {
        super(message, cause);
        this.reason = reason;
    }
}
