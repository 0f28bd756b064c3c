/*
 * Tracks one touch to spot the first mostly vertical drag beyond the slop, only if the keyboard
 * was showing at begin; move reports it once, then stays disarmed until the next begin.
 */
package bz.mochilab.mochibot;

public final class ChatKeyboardGesture {
    private boolean armed;
    private float x;
    private float y;

    public void begin(float newX, float newY, boolean keyboardVisible) {
        x = newX;
        y = newY;
        armed = keyboardVisible;
    }

    public boolean move(float newX, float newY, int slop) {
        if (!armed) return false;
        float deltaX = Math.abs(newX - x);
        float deltaY = Math.abs(newY - y);
        if (deltaY > slop && deltaY > deltaX) {
            armed = false;
            return true;
        }
        return false;
    }

    public void end() {
        armed = false;
    }
}
