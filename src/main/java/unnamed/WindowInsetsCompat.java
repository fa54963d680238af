package unnamed;

import android.view.View;
import android.view.WindowInsets;

/** Window insets together with the InsetsController that reads them. */
public final class WindowInsetsCompat {
  public final InsetsController impl;

  private WindowInsetsCompat(WindowInsets insets) {
    this.impl = new InsetsController(insets);
  }

  public static WindowInsetsCompat wrap(WindowInsets insets, View view) {
    return new WindowInsetsCompat(insets);
  }
}
