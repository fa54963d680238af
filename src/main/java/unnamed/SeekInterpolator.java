package unnamed;

public final class SeekInterpolator {
  private SeekInterpolator() {
  }

  /**
   * The byte position of timeUs in a stream of the given bitrate (bits per second): rounded down
   * to whole frames and kept within dataStartPosition .. dataEndPosition - frameSize.
   */
  public static long calculatePosition(long timeUs, long timeOffsetUs, long dataStartPosition, long dataEndPosition, long bitrate, long frameSize) {
    long offset = (timeUs - timeOffsetUs) * bitrate / 8000000L;
    long position = dataStartPosition + offset / frameSize * frameSize;
    return Math.max(dataStartPosition, Math.min(position, dataEndPosition - frameSize));
  }
}
