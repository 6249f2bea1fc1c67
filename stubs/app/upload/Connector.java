/*
 * Stand-in for Google datatransport's uploader (upload.Connector), which no registry serves under
 * this name. Own code from its callers, BackgroundTask (default) and ReplyHandler.retry().
 */
package upload;

import android.content.Context;

import scheduling.Factory;
import transport.Destination;

public abstract class Connector {
    /** The lock that upload steps run under. */
    public Factory factory;
    /** The event store, which must be set before an upload starts. */
    public Factory fallback;
    /** Gives the connectivity service. */
    public Context context;
    public RetryHandler retryHandler;

    /** Schedules later upload attempts. */
    public interface RetryHandler {
        void scheduleRetry(Destination destination, int attempt, boolean force);
    }

    /** Sends destination's stored events now; may throw sync.ConnectFailure. */
    public abstract void attempt(Destination destination, int attempt);
}
