/*
 * Shares one daemon thread, named background, that runs submitted tasks one at a time in
 * submission order.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class BackgroundExecutor {
  private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "background");
    // A daemon thread does not hold the JVM open.
    thread.setDaemon(true);
    return thread;
  });

  private BackgroundExecutor() {
  }

  /** The one shared background executor. */
  public static Executor executor() {
    return EXECUTOR;
  }
}
