// Stand-in for Flutter's embedding (not served here; its engine cannot run here): handles the
// method calls that arrive on one channel.
package unnamed;

public interface MethodCallHandler {
  void onMethodCall(MethodCall call, MethodResult result);
}
