// Stand-in for Minecraft's DeltaTracker (partial-tick time of a frame).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new Timer(0.0F);
    DeltaTracker ONE = new Timer(1.0F);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    /** A fixed-step tracker: the launcher sets the partial tick of each frame (1.0 by default). */
    class Timer implements DeltaTracker {
        public float partialTick;

        public Timer() {
            this(1.0F);
        }

        public Timer(float partialTick) {
            this.partialTick = partialTick;
        }

        @Override public float getGameTimeDeltaTicks() { return 1.0F; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
        @Override public float getRealtimeDeltaTicks() { return 1.0F; }
    }
}
