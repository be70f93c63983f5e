// Stand-in for Minecraft's ServerTickRateManager: /tick freeze, step and sprint state the launcher reads.
package net.minecraft.server;

public class ServerTickRateManager {
    private boolean frozen;
    private int frozenTicksToRun;
    private long remainingSprintTicks;

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
        if (!frozen) frozenTicksToRun = 0;
    }

    /** Queues ticks to run while frozen; false when the game is not frozen. */
    public boolean stepGameIfPaused(int ticks) {
        if (!frozen) return false;
        frozenTicksToRun = ticks;
        return true;
    }

    /** Takes one queued step; true if there was one. */
    public boolean consumeStep() {
        if (frozenTicksToRun <= 0) return false;
        frozenTicksToRun--;
        return true;
    }

    /** Whether the levels should tick this server tick (takes one step when frozen). */
    public boolean runsNormally() {
        return !frozen || consumeStep();
    }

    public void requestGameToSprint(int ticks) {
        remainingSprintTicks = ticks;
    }

    /** Counts one sprinted tick; prints the end of the sprint. True while a sprint was running. */
    public boolean consumeSprintTick() {
        if (remainingSprintTicks <= 0) return false;
        // A fixed stdout line in this stub; Minecraft does not print sprint completion to stdout.
        if (--remainingSprintTicks == 0) System.out.println("[chat] Sprint completed");
        return true;
    }
}
