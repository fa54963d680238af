/*
 * Builds a WindowInsetsCompat for a view from its root window insets, tied to the root view.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public abstract class WindowInsetsHelper {
  public static WindowInsetsCompat getRootInsets(View view) {
    WindowInsets windowInsets = view.getRootWindowInsets();
    // The platform returns null here when the view is not attached to a window, and so does this
    // method.
    if (windowInsets == null) {
      return null;
    } else {
      WindowInsetsCompat insetsCompat = WindowInsetsCompat.wrap(windowInsets, null);
      InsetsController insetsController = insetsCompat.impl;
      // The wrapper's impl is given the wrapper itself and the root view's bounds, and is then
      // refreshed before the wrapper is returned.
      insetsController.setRootInsets(insetsCompat);
      View root = view.getRootView();
      insetsController.copyRootViewBounds(root);
      insetsController.applyRootView(root);
      insetsController.refresh();
      return insetsCompat;
    }
  }
}
