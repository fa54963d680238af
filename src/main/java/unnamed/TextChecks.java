package unnamed;

import kotlin.text.StringsKt;

public final class TextChecks {
  private TextChecks() {
  }

  /** The text without its leading and trailing whitespace. */
  public static CharSequence trim(String text) {
    return StringsKt.trim((CharSequence) text);
  }

  public static boolean startsWith(String text, String prefix) {
    return StringsKt.startsWith(text, prefix, false);
  }

  /** True when the text ends with "}", the counterpart of a check that it starts with "{". */
  public static boolean looksLikeJson(String text) {
    return StringsKt.endsWith(text, "}", false);
  }
}
