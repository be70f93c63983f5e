// Stand-in for Minecraft's ProfilerFiller (profiling does nothing here).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };

}
