// Stand-in for Flutter's embedding (not served here; its engine cannot run here): the activity
// that hosts the Dart side and keeps one method-call handler per channel name.
package unnamed;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class FlutterHostActivity extends Activity {
  private final Map<String, MethodCallHandler> handlers = new HashMap<>();

  public void setMethodCallHandler(String channel, MethodCallHandler handler) {
    this.handlers.put(channel, handler);
  }

  /** Stands in for a call from the Dart side on the given channel. */
  public void invokeMethod(String channel, MethodCall call, MethodResult result) {
    MethodCallHandler handler = this.handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(call, result);
    }
  }
}
