/*
 * Runs update about once per second through an injected scheduler until stop; each start posts a
 * fresh Runnable, and stop removes it.
 */
package bz.mochilab.mochibot;

final class UiSecondTicker {
    private final Scheduler scheduler;
    private final Runnable update;
    private Runnable scheduled;

    UiSecondTicker(Scheduler scheduler, Runnable update) {
        this.scheduler = scheduler;
        this.update = update;
    }

    void start() {
        if (scheduled != null) return;
        Runnable current = new Runnable() {
            @Override public void run() {
                // A run left over from an earlier start exits here. The check after update stops
                // rescheduling when update itself called stop.
                if (scheduled != this) return;
                update.run();
                if (scheduled == this) scheduler.postDelayed(this, 1000);
            }
        };
        scheduled = current;
        scheduler.postDelayed(current, 1000);
    }

    void stop() {
        Runnable current = scheduled;
        scheduled = null;
        if (current != null) scheduler.removeCallbacks(current);
    }

    interface Scheduler {
        void postDelayed(Runnable action, long delayMillis);
        void removeCallbacks(Runnable action);
    }
}
