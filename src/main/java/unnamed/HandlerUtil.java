package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class HandlerUtil {
  private HandlerUtil() {
  }

  /** A Handler on the calling thread's Looper, or on the main Looper where the thread has none. */
  public static Handler createHandler(Handler.Callback callback) {
    Looper looper = Looper.myLooper();
    if (looper == null) {
      looper = Looper.getMainLooper();
    }
    return new Handler(looper, callback);
  }
}
