/*
 * Turns a framework reply to a key event into a yes-or-no "handled" flag for its callback.
 */
package unnamed;

import android.util.Log;

import java.nio.ByteBuffer;

public final class KeyEventReplyHandler implements ReplyCallback {
  public final KeyEventHandler callback;

  public KeyEventReplyHandler(KeyEventHandler callback) {
    this.callback = callback;
  }

  @Override
  public final void onReply(ByteBuffer message) {
    boolean handled = false;
    if (message != null) {
      message.rewind();
      // Only a reply whose first byte is non-zero counts as handled; a null buffer, an empty
      // buffer or a zero first byte all report false.
      if (message.capacity() != 0) {
        int firstByte = message.get();
        if (firstByte != 0) {
          handled = true;
        }
      }
    } else {
      Log.w("KeyEmbedderResponder", "A null reply was received when sending a key event to the framework.");
    }

    this.callback.onKeyEventHandled(handled);
  }
}
