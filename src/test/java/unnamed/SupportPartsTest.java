/*
 * Robolectric tests that drive several playback and UI helpers through their public behaviour: a
 * constant-bitrate seek map, a display vsync callback, a routing-change listener, a filtering
 * iterator, a key-event reply handler and a root-insets helper. The vsync and insets tests advance
 * the shared main looper by hand, so callbacks run only when the test idles it. The routing test
 * uses a marker task on the background executor as a barrier, so its checks hold only if that
 * executor runs tasks in the order they were queued.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.AudioDeviceInfo;
import android.media.AudioRouting;
import android.os.Looper;
import android.view.Choreographer;
import android.view.View;
import android.view.WindowInsets;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class SupportPartsTest {
  /**
   * Equals Long.MIN_VALUE + 1, the value the vsync callback's time fields are expected to hold
   * while no frame has been recorded.
   */
  private static final long UNSET = -9223372036854775807L;

  @Test
  public void seekMapRoundsToFramesAndClampsThroughMapper() {
    // 80,000 bits per second is 10 bytes per millisecond; frames of 100 bytes from byte 1000 to 5000.
    ConstantBitrateSeekMap map = new ConstantBitrateSeekMap(timeUs -> timeUs / 2, 600_000L, 1000L, 5000L, 80_000L, 100L);
    assertTrue(map.isSeekable());
    assertEquals(600_000L, map.getDurationUs());

    // The mapper halves 50,000 µs to 25 ms, which is 250 bytes and rounds down to 200 in whole
    // frames; adding the first frame's offset of 1000 gives 1200, while the point's time still
    // echoes the request.
    SeekPoints points = map.getSeekPoints(50_000L); // mapped to 25 ms: 250 bytes, 200 in whole frames
    assertSame(points.first, points.second);
    assertEquals(50_000L, points.first.timeUs);
    assertEquals(1200L, points.first.position);

    // 2,000,000 µs maps to 10,000 bytes, past the 4000 data bytes, so it clamps to 5000 - 100 =
    // 4900, the start of the last whole frame.
    assertEquals(4900L, map.getSeekPoints(2_000_000L).first.position); // past the end: last frame
    // -40,000 µs maps to a negative offset, which clamps to 0 and so to the data start.
    assertEquals(1000L, map.getSeekPoints(-40_000L).first.position); // before the start
  }

  @Test
  public void vsyncSetsFrameTimeRearmsAndStops() {
    DisplayManager displayManager = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
    DisplayVsyncCallback callback = new DisplayVsyncCallback(Choreographer.getInstance(), displayManager);
    callback.start();
    // Idling the main looper lets the Choreographer deliver frames to the callback.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    long first = callback.frameTimeNanos;
    assertNotEquals(UNSET, first);
    assertEquals(UNSET, callback.frameDurationNanos); // Robolectric's timelines give a zero gap

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(callback.frameTimeNanos > first);

    callback.stop();
    assertEquals(UNSET, callback.frameTimeNanos);
    // Two more seconds of frames prove that stop also keeps the callback from re-arming.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(UNSET, callback.frameTimeNanos);
  }

  /** An AudioRouting whose routed device is asked for once, on some thread. */
  private static final class Router implements AudioRouting {
    /**
     * Built once, so the test can check by identity that this exact object reaches the session.
     */
    final AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
    /**
     * Volatile because it is written on the background thread and read on the test thread.
     */
    volatile Thread askedOn;
    final CountDownLatch asked = new CountDownLatch(1);

    @Override
    public AudioDeviceInfo getRoutedDevice() {
      askedOn = Thread.currentThread();
      asked.countDown();
      return device;
    }

    @Override
    public boolean setPreferredDevice(AudioDeviceInfo deviceInfo) {
      return false;
    }

    @Override
    public AudioDeviceInfo getPreferredDevice() {
      return null;
    }

    @Override
    public void addOnRoutingChangedListener(OnRoutingChangedListener listener, android.os.Handler handler) {
    }

    @Override
    public void removeOnRoutingChangedListener(OnRoutingChangedListener listener) {
    }
  }

  @Test
  public void routingChangeIsHandledInBackgroundUntilDropped() throws Exception {
    // Only the session's routingListener and routedDevice fields are used here, so the constructor
    // arguments can be null.
    PrintSession session = new PrintSession(null, null, null, null);
    RoutingChangeListener listener = new RoutingChangeListener(session);
    session.routingListener = listener;
    Router router = new Router();
    listener.onRoutingChanged(router);
    assertTrue(router.asked.await(5, TimeUnit.SECONDS));
    assertNotEquals(Thread.currentThread(), router.askedOn);
    // The latch fires inside getRoutedDevice before the session field is set, so the test also
    // waits on the executor before reading routedDevice.
    waitForBackgroundExecutor();
    assertSame(router.device, session.routedDevice);

    // Clearing the session's listener should make later callbacks from this listener do nothing;
    // routedDevice is reset so that a late write would show.
    session.routingListener = null;
    session.routedDevice = null;
    Router late = new Router();
    listener.onRoutingChanged(late);
    waitForBackgroundExecutor();
    // Null means getRoutedDevice was never called on the late router.
    assertNull(late.askedOn);
    assertNull(session.routedDevice);
  }

  private static void waitForBackgroundExecutor() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    BackgroundExecutor.executor().execute(done::countDown);
    assertTrue(done.await(5, TimeUnit.SECONDS));
  }

  /**
   * Reads every remaining item, leaving the iterator exhausted for later checks.
   */
  private static List<Object> drain(Iterator<?> iterator) {
    List<Object> items = new ArrayList<>();
    while (iterator.hasNext()) {
      items.add(iterator.next());
    }
    return items;
  }

  @Test
  public void filteringIteratorModesExhaustionAndReentrancy() {
    List<Integer> numbers = List.of(1, 2, 3, 4, 5, 6);
    assertEquals(List.of(2, 4, 6), drain(new FilteringIterator(numbers.iterator(), item -> (Integer) item % 2 == 0)));

    // Only 1 and 5 are in both the list and the set, and they come out in list order; 9 is never
    // produced.
    FilteringIterator selected = new FilteringIterator(new SelectionSet(numbers, Set.of(5, 1, 9)));
    assertTrue(selected.hasNext());
    assertTrue(selected.hasNext()); // the held match is not skipped
    assertEquals(List.of(1, 5), drain(selected));
    assertFalse(selected.hasNext());
    assertThrows(NoSuchElementException.class, selected::next);

    FilteringIterator[] self = new FilteringIterator[1];
    // A one-slot array lets the lambda refer to the iterator before it is assigned; the predicate
    // calls hasNext on the iterator that is already inside hasNext.
    self[0] = new FilteringIterator(numbers.iterator(), item -> self[0].hasNext());
    assertThrows(IllegalStateException.class, self[0]::hasNext);
  }

  @Test
  public void keyReplyIsHandledOnlyForNonzeroFirstByte() {
    List<Boolean> handled = new ArrayList<>();
    KeyEventReplyHandler handler = new KeyEventReplyHandler(handled::add);
    handler.onReply(null);
    handler.onReply(ByteBuffer.allocate(0));
    // A zero first byte, null and an empty buffer all count as not handled.
    handler.onReply(ByteBuffer.wrap(new byte[]{0, 1}));
    ByteBuffer read = ByteBuffer.wrap(new byte[]{1, 0});
    read.position(2); // already read by someone else
    handler.onReply(read);
    // The last reply counts as handled even with its position at the end, so the first byte is
    // read by absolute index.
    assertEquals(List.of(false, false, false, true), handled);
  }

  @Test
  public void rootInsetsOnlyForAttachedView() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    View view = new View(activity);
    // A view not yet attached to a window yields no root insets.
    assertNull(WindowInsetsHelper.getRootInsets(view));

    activity.setContentView(view);
    shadowOf(Looper.getMainLooper()).idle();
    WindowInsetsCompat insets = WindowInsetsHelper.getRootInsets(view);
    assertNotNull(insets);
    View root = view.getRootView();
    assertSame(root, insets.impl.rootView);
    assertSame(insets, insets.impl.rootInsets);
    // The recorded bounds span the whole root view from its origin.
    assertEquals(new Rect(0, 0, root.getWidth(), root.getHeight()), insets.impl.rootViewBounds);
    assertEquals(view.getRootWindowInsets().getInsets(WindowInsets.Type.systemBars()), insets.impl.systemBarInsets);
  }
}
