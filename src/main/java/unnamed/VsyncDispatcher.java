/*
 * Base class for following display vsync with a Choreographer and DisplayManager; subclasses
 * supply start() and stop(), and as a DisplayListener they must also implement onDisplayChanged,
 * the one callback left unimplemented here.
 */
package unnamed;

import android.hardware.display.DisplayManager;
import android.view.Choreographer;

/** Follows the display's vsync: the last frame time and frame duration, until stop(). */
public abstract class VsyncDispatcher implements DisplayManager.DisplayListener {
  public final Choreographer choreographer;
  public final DisplayManager displayManager;
  /**
   * Both start at Long.MIN_VALUE + 1.
   */
  public long frameTimeNanos = -9223372036854775807L;
  public long frameDurationNanos = -9223372036854775807L;

  public VsyncDispatcher(Choreographer choreographer, DisplayManager displayManager) {
    this.choreographer = choreographer;
    this.displayManager = displayManager;
  }

  public abstract void start();

  public abstract void stop();

  @Override
  public void onDisplayAdded(int displayId) {
  }

  @Override
  public void onDisplayRemoved(int displayId) {
  }
}
