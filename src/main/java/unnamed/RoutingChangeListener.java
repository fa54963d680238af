/*
 * Hands audio routing changes to a background executor as a task tagged 4 that carries the owning
 * session and the router. Nothing is run when the owner's routingListener is null.
 */
package unnamed;

import android.media.AudioRouting;

public final class RoutingChangeListener implements AudioRouting.OnRoutingChangedListener {
  public final PrintSession owner;

  public RoutingChangeListener(PrintSession owner) {
    this.owner = owner;
  }

  @Override
  public final void onRoutingChanged(AudioRouting router) {
    PrintSession session = this.owner;
    RoutingChangeListener listener = session.routingListener;
    // A null routingListener on the owner means events that arrive after that point are ignored.
    if (listener == null) {
      return;
    } else {
      BackgroundExecutor.executor().execute(new IndexedPairRunnable(session, router, (byte) 4));
    }
  }
}
