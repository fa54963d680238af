/*
 * Describes whether a stream can seek, its seek points and duration.
 */
package unnamed;

public interface SeekMap {
  boolean isSeekable();

  SeekPoints getSeekPoints(long timeUs);

  long getDurationUs();
}
