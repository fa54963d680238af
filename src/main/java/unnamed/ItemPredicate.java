package unnamed;

/** Decides which elements a FilteringIterator yields; handed in by the caller. */
public interface ItemPredicate {
  boolean apply(Object item);
}
