package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtil {
  private MapUtil() {
  }

  /** A map of the pairs' first to second values, in the pairs' order. */
  public static Map mapOf(Pair... pairs) {
    Map map = new LinkedHashMap();
    for (Pair pair : pairs) {
      map.put(pair.first, pair.second);
    }
    return map;
  }
}
