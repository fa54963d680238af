package unnamed;

/** Maps a seek time before its byte position is calculated; handed in by the caller. */
public interface PositionMapper {
  long convert(long value);
}
