package com.zallarix.app.capture;

/** Whether capture is offered at all on this build and phone. */
public final class CaptureConfig {
    private CaptureConfig() {}

    public static boolean supported() { return CaptureMode.supported(); }
}
