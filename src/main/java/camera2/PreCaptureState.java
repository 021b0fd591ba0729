/*
 * State of an auto-exposure pre-capture: its session and whether it has been triggered.
 */
package camera2;

public final class PreCaptureState {
    public final CaptureSession session;
    public final Flags flags = new Flags();

    public PreCaptureState(CaptureSession session) {
        this.session = session;
    }

    public static final class Flags {
        public boolean triggered;
    }
}
