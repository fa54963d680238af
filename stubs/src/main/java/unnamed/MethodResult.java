// Stand-in for Flutter's embedding (not served here; its engine cannot run here): the answer to a
// method call, handed back to the Dart side.
package unnamed;

public interface MethodResult {
  void success(Object result);

  void error(String errorCode, String errorMessage, Object errorDetails);

  void notImplemented();
}
