/*
 * The parts of a capture session that the pre- and post-capture steps reach: the trigger fired
 * after a capture and the controller that holds the pre-capture completer.
 */
package camera2;

import future.FutureCompleter;

public final class CaptureSession {
    public final Trigger trigger = new Trigger();
    public final Controller controller = new Controller();

    public static final class Trigger {
        public int fired;

        public void fire() {
            fired++;
        }
    }

    public static final class Controller {
        public FutureCompleter completer;

        public void setCompleter(FutureCompleter completer) {
            this.completer = completer;
        }
    }
}
