package unnamed;

import android.media.AudioRouting;

/** A task that runs the step its index names on the two objects it holds. */
public final class IndexedPairRunnable implements Runnable {
  public final Object first;
  public final Object second;
  public final byte index;

  public IndexedPairRunnable(Object first, Object second, byte index) {
    this.first = first;
    this.second = second;
    this.index = index;
  }

  @Override
  public final void run() {
    switch (this.index) {
      case 4:
        // A routing change: the session keeps the router's current device.
        ((PrintSession) this.first).routedDevice = ((AudioRouting) this.second).getRoutedDevice();
        return;
    }
  }
}
