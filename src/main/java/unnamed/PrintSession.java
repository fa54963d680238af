package unnamed;

/**
 * A print request parked while its storage permission is asked for. routingListener is set by the
 * caller that registers a RoutingChangeListener for the session; routedDevice is what that
 * listener last saw.
 */
public final class PrintSession {
  public String data;
  public String preferredPackage;
  public byte[] imageBytes;
  public MethodResult callback;
  public RoutingChangeListener routingListener;
  public volatile Object routedDevice;

  public PrintSession(String data, String preferredPackage, byte[] imageBytes, MethodResult callback) {
    this.data = data;
    this.preferredPackage = preferredPackage;
    this.imageBytes = imageBytes;
    this.callback = callback;
  }
}
