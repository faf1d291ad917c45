/*
 * Runs a background worker that polls a LeptonCameraService for frame readiness and passes each
 * ready frame to an optional receiver. start creates the worker, stop interrupts it, and join
 * waits for it to finish. The worker ends only through interruption, which either breaks the loop
 * check or arrives as an InterruptedException from its sleep.
 */
package com.zentetor.sdk.lepton_video;

import com.zentetor.sdk.camera_client.LeptonCameraService;

@SuppressWarnings("unused")
public class CaptureThread {
    public interface FrameReceiver {
        void receiveFrame(byte[] frame);
    }

    private final LeptonCameraService service;
    private Thread thread = null;
    private FrameReceiver onFrameReceived;

    public CaptureThread(LeptonCameraService service) {
        this.service = service;
    }

    public void setOnFrameReceived(FrameReceiver receiver) {
        this.onFrameReceived = receiver;
    }

    private void feedFrame(byte[] frame) {
        // The field is read once into a local, so the null check and the call use the same
        // receiver even if setOnFrameReceived runs concurrently.
        FrameReceiver receiver = onFrameReceived;
        if (receiver != null) receiver.receiveFrame(frame);
    }

    public void start() {
        // Throws only while the previous worker is alive and not yet interrupted; after stop, a
        // new worker may be started.
        if (thread != null && thread.isAlive() && !thread.isInterrupted())
            throw new IllegalStateException("Capture thread already started");

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Check this worker's own flag, not the field, which a later start() replaces
                    while (!Thread.currentThread().isInterrupted()) {
                        // A status with no case here gets no sleep, and the loop polls again at
                        // once.
                        switch (service.getFrameStatus()) {
                            case NotReady:
                                // A one-millisecond back-off between polls; an interrupt during
                                // the sleep throws InterruptedException, which exits the loop.
                                Thread.sleep(1);
                                break;
                            case Ready:
                                feedFrame(service.readFrame());
                                break;
                        }
                    }
                } catch (InterruptedException ignored) {
                }
            }
        });

        thread.start();
    }

    public void stop() {
        if (thread == null) throw new IllegalStateException("Capture thread not started");
        thread.interrupt();
    }

    public void join() throws InterruptedException {
        // Returns at once if start was never called.
        if (thread != null) thread.join();
    }
}
