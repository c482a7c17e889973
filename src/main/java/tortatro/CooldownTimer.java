/*
 * Tracks one cooldown on GameUtil.currentMillisLow: start records time and duration, and
 * checkExpired returns true once when that duration has passed, clearing active.
 */
package tortatro;

public final class CooldownTimer {
    private long startTime = 0;
    private long duration = 0;
    private boolean active = false;

    public CooldownTimer() {
    }

    public CooldownTimer(long duration) {
        this.duration = duration;
    }

    /**
     * 检查冷却是否激活
     */
    public final boolean isActive() {
        return active;
    }

    /**
     * 设置冷却激活状态
     */
    public final boolean setActive(boolean active) {
        // startTime is reset on every call, including when deactivating.
        startTime = GameUtil.currentMillisLow();
        this.active = active;
        return active;
    }

    /**
     * 开始冷却计时
     */
    public final void start(long cooldownTime) {
        this.startTime = GameUtil.currentMillisLow();
        this.duration = cooldownTime;
        setActive(true);
    }

    /**
     * 检查冷却是否结束
     */
    public final boolean checkExpired() {
        if (active) {
            long currentTime = GameUtil.currentMillisLow();
            // Example: start(500) at 1000 gives false at 1499 and true at 1500, then false until
            // started again; a duration of 0 expires on the first check.
            if (currentTime - startTime >= duration) {
                setActive(false);
                return true;
            }
        }
        return false;
    }
}
