/*
 * Tracks display vsync through the Choreographer, keeping the latest frame time and the frame
 * duration in fields inherited from VsyncDispatcher. start() registers for display changes and
 * asks for the first vsync callback. onVsync records the timing, and onDisplayChanged on display 0
 * asks for another callback. stop() undoes the registrations, drops queued handler tasks and
 * resets both timing fields to the same sentinel value.
 */
package unnamed;

import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.view.Choreographer;

public final class DisplayVsyncCallback extends VsyncDispatcher implements Choreographer.VsyncCallback {
  /**
   * Delayed tasks posted from onVsync go to this handler, so that stop() can remove them all at
   * once.
   */
  public final Handler handler = HandlerUtil.createHandler(null);

  public DisplayVsyncCallback(Choreographer choreographer, DisplayManager displayManager) {
    super(choreographer, displayManager);
  }

  @Override
  public final void start() {
    Handler listenerHandler = HandlerUtil.createHandler(null);
    this.displayManager.registerDisplayListener(this, listenerHandler);
    this.choreographer.postVsyncCallback(this);
  }

  @Override
  public final void stop() {
    this.displayManager.unregisterDisplayListener(this);
    this.handler.removeCallbacksAndMessages(null);
    this.choreographer.removeVsyncCallback(this);
    // The sentinel written here is the same value onVsync uses when no frame duration can be
    // measured.
    this.frameTimeNanos = -9223372036854775807L;
    this.frameDurationNanos = -9223372036854775807L;
  }

  public final void requestVsync() {
    this.choreographer.postVsyncCallback(this);
  }

  @Override
  public final void onDisplayChanged(int displayId) {
    if (displayId == 0) {
      this.choreographer.postVsyncCallback(this);
    }
  }

  public final void onVsync(Choreographer.FrameData frameData) {
    this.frameTimeNanos = frameData.getFrameTimeNanos();
    Choreographer.FrameTimeline[] timelines = frameData.getFrameTimelines();
    if (timelines.length >= 2) {
      // The duration is the gap between the first two predicted presentation times; for example,
      // 16,666,666 ns and 33,333,333 ns give 16,666,667 ns.
      this.frameDurationNanos = timelines[1].getExpectedPresentationTimeNanos() - timelines[0].getExpectedPresentationTimeNanos();
      // A zero gap cannot serve as a duration, so it becomes the sentinel, just as when fewer than
      // two timelines are reported.
      if (this.frameDurationNanos == 0L) {
        this.frameDurationNanos = -9223372036854775807L;
      }
    } else {
      this.frameDurationNanos = -9223372036854775807L;
    }

    // Each vsync queues one task tagged 29 to run 500 ms later on this handler.
    this.handler.postDelayed(new IndexedRunnable(this, (byte) 29), 500L);
  }
}
