/*
 * Lazily yields only the elements that pass a filter, reading at most one element ahead. With mode
 * 0 it keeps the items an ItemPredicate accepts. With mode 1 it walks set.first and keeps the
 * items also found in set.second. Both hasNext and next go through tryAdvance, which uses state to
 * cache a found value, so repeated hasNext calls never consume extra elements.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FilteringIterator extends AbstractIterator {
  public Iterator<?> iterator;
  public Object source;

  public Object nextValue;
  public byte mode;
  // 1: value ready, 2: needs computing, 3: exhausted, 4: computing
  public int state = 2;

  public FilteringIterator(Iterator iterator, ItemPredicate predicate) {
    this();
    this.mode = 0;
    this.iterator = iterator;
    // source holds either the predicate or the set, and mode says which cast tryAdvance must use.
    this.source = predicate;
  }

  public FilteringIterator(SelectionSet set) {
    this();
    this.mode = 1;
    this.source = set;
    this.iterator = set.first.iterator();
  }

  @Override
  public final boolean hasNext() {
    return this.tryAdvance();
  }

  @Override
  public final Object next() {
    if (!this.tryAdvance()) {
      throw new NoSuchElementException();
    } else {
      // Setting state back to 2 makes the next call search again, and clearing nextValue stops the
      // iterator from holding on to the element it just returned.
      this.state = 2;
      Object value = this.nextValue;
      this.nextValue = null;
      return value;
    }
  }

  private boolean tryAdvance() {
    // State 4 is set only while a search is running, so a call that comes back in from inside the
    // predicate or the contains check passes false here.
    SessionState.checkState(this.state != 4);
    // The branch follows the ordinal of state: ordinal 0 reports a cached value, ordinal 2 reports
    // the end, and every other ordinal starts a search.
    switch (Ordinals.ordinal(this.state)) {
      case 2:
        return false;
      case 0:
        return true;
      default:
        this.state = 4;
        Object obj = null;
        // Only mode 0 uses the predicate; any other mode, including 1, falls to the default branch
        // and tests membership in set.second.
        switch (this.mode) {
          default:
            while (true) {
              if (!this.iterator.hasNext()) {
                this.state = 3;
                break;
              }
              Object candidate = this.iterator.next();
              if (((SelectionSet) this.source).second.contains(candidate)) {
                obj = candidate;
                break;
              }
            }
            break;
          case 0:
            while (true) {
              if (!this.iterator.hasNext()) {
                this.state = 3;
                break;
              }
              Object candidate = this.iterator.next();
              if (((ItemPredicate) this.source).apply(candidate)) {
                obj = candidate;
                break;
              }
            }
        }

        this.nextValue = obj;
        // An accepted element, even a null one, leaves state at 4 here and becomes state 1;
        // running out of input sets state 3, which stays final.
        if (this.state != 3) {
          this.state = 1;
          return true;
        } else {
          return false;
        }
    }
  }

  public FilteringIterator() {
  }
}
