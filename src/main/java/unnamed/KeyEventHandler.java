package unnamed;

/** Told whether the framework handled a key event; handed in by the caller. */
public interface KeyEventHandler {
  void onKeyEventHandled(boolean handled);
}
