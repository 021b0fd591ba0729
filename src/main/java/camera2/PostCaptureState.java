/*
 * State after a capture: the session whose trigger is fired.
 */
package camera2;

public final class PostCaptureState {
    public final CaptureSession session;

    public PostCaptureState(CaptureSession session) {
        this.session = session;
    }
}
