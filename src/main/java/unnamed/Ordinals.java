package unnamed;

public final class Ordinals {
  private Ordinals() {
  }

  /** Maps FilteringIterator's states 1 ready, 2 needs computing, 3 exhausted onto 0, 1 and 2. */
  public static int ordinal(int state) {
    return state - 1;
  }
}
