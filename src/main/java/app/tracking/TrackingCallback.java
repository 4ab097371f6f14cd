/*
 * Turns each listener event into a task queued on the controller's executor, so events are handled
 * there rather than on the delivering thread. Codes 0, 1, 3 and 4 become SessionStateRunnable
 * codes 2, 5, 3 and 4, any other code becomes 1, and only code 2 forwards the event arguments, to
 * SetRequestTask code 4. index fills the constructor slot that TrackingActionTask fills with the
 * socket generation.
 */
package app.tracking;

import app.requests.SetRequestTask;

import io.socket.emitter.Emitter;

/** Socket listener that hands each event to the controller's executor. */
public final class TrackingCallback implements Emitter.Listener {
    public final int index;
    public final TrackingController session;
    public final int action;

    public TrackingCallback(TrackingController session, int index, int action) {
        this.action = action;
        this.session = session;
        this.index = index;
    }

    @Override
    public final void call(Object... args) {
        switch (this.action) {
            case 0:
                session.executor.execute(new SessionStateRunnable(session, index, 2));
                return;
            case 1:
                session.executor.execute(new SessionStateRunnable(session, index, 5));
                return;
            case 2:
                session.executor.execute(new SetRequestTask(session, index, args, 4));
                return;
            case 3:
                session.executor.execute(new SessionStateRunnable(session, index, 3));
                return;
            case 4:
                session.executor.execute(new SessionStateRunnable(session, index, 4));
                return;
            default:
                session.executor.execute(new SessionStateRunnable(session, index, 1));
        }
    }
}
