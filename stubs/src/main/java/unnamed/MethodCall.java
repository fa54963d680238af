// Stand-in for Flutter's embedding (not served here; its engine cannot run here): a method call
// from the Dart side, with its arguments as a Map.
package unnamed;

import java.util.Map;

public final class MethodCall {
  public final String method;
  public final Map<String, Object> arguments;

  public MethodCall(String method, Map<String, Object> arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  public Object argument(String key) {
    return this.arguments == null ? null : this.arguments.get(key);
  }
}
