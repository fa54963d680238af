/*
 * Abstract base for Iterator implementations; declares nothing beyond the interface.
 */
package unnamed;

import java.util.Iterator;

public abstract class AbstractIterator implements Iterator {
}
