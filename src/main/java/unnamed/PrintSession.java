package unnamed;

/**
 * A print request parked while its storage permission is asked for. routingListener is set by the
 * caller that registers a RoutingChangeListener for the session; routedDevice is what that
 * listener last saw.
 */
public final class PrintSession {
  public Object data;
  public Object preferredPackage;
  public Object imageBytes;
  public Object callback;
  public Object routingListener;
  public volatile Object routedDevice;

  public PrintSession(Object data, Object preferredPackage, Object imageBytes, Object callback) {
    this.data = data;
    this.preferredPackage = preferredPackage;
    this.imageBytes = imageBytes;
    this.callback = callback;
  }
}
