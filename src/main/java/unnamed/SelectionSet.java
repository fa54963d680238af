package unnamed;

import java.util.Collection;

/** The elements of first that second contains. */
public final class SelectionSet {
  public final Iterable first;
  public final Collection second;

  public SelectionSet(Iterable first, Collection second) {
    this.first = first;
    this.second = second;
  }
}
