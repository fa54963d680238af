/*
 * Holds one window's platform insets plus the root insets, root view and root bounds that callers
 * push in; refresh() reads the system bar insets from the platform insets into systemBarInsets.
 */
package unnamed;

import android.graphics.Insets;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowInsets;

/** Reads the platform insets of a window, with its root insets and root view. */
public final class InsetsController {
  public final WindowInsets platformInsets;
  public WindowInsetsCompat rootInsets;
  public final Rect rootViewBounds = new Rect();
  public View rootView;
  public Insets systemBarInsets;

  public InsetsController(WindowInsets platformInsets) {
    this.platformInsets = platformInsets;
  }

  public final void setRootInsets(WindowInsetsCompat rootInsets) {
    this.rootInsets = rootInsets;
  }

  public final void copyRootViewBounds(View root) {
    // The bounds start at the origin, in the root's own coordinates, and are zero before layout.
    this.rootViewBounds.set(0, 0, root.getWidth(), root.getHeight());
  }

  public final void applyRootView(View root) {
    this.rootView = root;
  }

  public final void refresh() {
    this.systemBarInsets = this.platformInsets.getInsets(WindowInsets.Type.systemBars());
  }
}
