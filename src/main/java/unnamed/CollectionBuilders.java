package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CollectionBuilders {
  private CollectionBuilders() {
  }

  /** A read-only list of the given elements, in their order. */
  public static List listOf(Object[] elements) {
    return CollectionsKt.listOf(elements);
  }
}
