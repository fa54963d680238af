/*
 * Static fields shared between the confirm activity and the channel code that reads them; they
 * live as long as the process, and the strings start as empty strings.
 */
package unnamed;

import android.app.Activity;

/** The Mana session that ManaConfirmActivity records and the Behpardakht channel reads. */
public final class SessionState {
  public static Activity activeConfirmActivity;
  public static String sessionId = "";
  public static String maskedCardNumber = "";
  public static String manaToken = "";
  public static String hashedCardNumber = "";
  public static String terminalNumber = "";
  public static String referenceId = "";

  private SessionState() {
  }

  /**
   * Throws IllegalStateException when value is false and returns quietly otherwise.
   */
  public static void checkState(boolean value) {
    if (!value) {
      throw new IllegalStateException("Check failed.");
    }
  }
}
