package unnamed;

/** A task that runs the step its index names on the object it holds. */
public final class IndexedRunnable implements Runnable {
  public final Object target;
  public final byte index;

  public IndexedRunnable(Object target, byte index) {
    this.target = target;
    this.index = index;
  }

  @Override
  public final void run() {
    switch (this.index) {
      case 29:
        // Re-arms the vsync callback.
        ((DisplayVsyncCallback) this.target).requestVsync();
        return;
    }
  }
}
