// Stand-in for Minecraft's DeltaTracker (partial-tick time of a frame).
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** A fixed-step tracker: the launcher sets the partial tick of each frame (1.0 by default). */
    class Timer implements DeltaTracker {
        public float partialTick;

        public Timer() {
            this(1.0F);
        }

        public Timer(float partialTick) {
            this.partialTick = partialTick;
        }

        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
    }
}
