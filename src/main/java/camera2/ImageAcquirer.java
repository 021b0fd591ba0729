/*
 * Takes the frames a reader delivers and holds the capture request still waiting for one.
 */
package camera2;

import imaging.Frame;

import java.util.ArrayList;
import java.util.List;

public final class ImageAcquirer {
    public final List<Frame> frames = new ArrayList<>();
    public Object pending;

    public void onImage(Frame frame) {
        frames.add(frame);
    }
}
