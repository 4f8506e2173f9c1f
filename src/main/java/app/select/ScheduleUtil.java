/*
 * Runs block through a SelectClient by enqueuing it under a token that a DelayScheduler built for
 * delay.
 */
package app.select;

import kotlin.jvm.functions.Function1;

public abstract class ScheduleUtil {
    public static final void schedule(SelectClient client, long delay, Function1 block) {
        client.enqueue((new DelayScheduler(delay)).createToken(), block);
    }
}
