/*
 * Queues still-capture requests in the order they are submitted.
 */
package cameracore;

import camera2.CaptureCallback;

import java.util.ArrayList;
import java.util.List;

public final class StillCaptureSubmitter {
    public final List<CaptureCallback> submitted = new ArrayList<>();

    public void submit(CaptureCallback callback) {
        submitted.add(callback);
    }
}
