/*
 * Describes a stream whose data runs from dataStartPosition to dataEndPosition as seekable at any
 * time, with a fixed duration. A seek time becomes a byte position in two steps: positionMapper
 * converts the time, then SeekInterpolator turns that value into a position using the data bounds,
 * bitrate and frameSize.
 */
package unnamed;

public final class ConstantBitrateSeekMap implements SeekMap {
  public final long dataEndPosition;
  public final PositionMapper positionMapper;
  public final long frameSize;
  public final long dataStartPosition;
  public final long durationUs;
  public final long bitrate;

  public ConstantBitrateSeekMap(PositionMapper positionMapper, long durationUs, long dataStartPosition, long dataEndPosition, long bitrate, long frameSize) {
    this.positionMapper = positionMapper;
    this.durationUs = durationUs;
    this.dataStartPosition = dataStartPosition;
    this.dataEndPosition = dataEndPosition;
    this.bitrate = bitrate;
    this.frameSize = frameSize;
  }

  @Override
  public final boolean isSeekable() {
    return true;
  }

  @Override
  public final SeekPoints getSeekPoints(long timeUs) {
    long frame = this.positionMapper.convert(timeUs);
    // The 0L argument is passed unchanged on every call, so for a given map the position depends
    // only on the converted value.
    long position = SeekInterpolator.calculatePosition(frame, 0L, this.dataStartPosition, this.dataEndPosition, this.bitrate, this.frameSize);
    SeekPoint seekPoint = new SeekPoint(timeUs, position);
    // The same point is returned as both neighbours, so a seek goes straight to the computed
    // position and never picks between two candidates.
    return new SeekPoints(seekPoint, seekPoint);
  }

  @Override
  public final long getDurationUs() {
    return this.durationUs;
  }
}
