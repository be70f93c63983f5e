// Stand-in for Sodium's client mod class: only its options, whose fog occlusion setting the mod switches.
package net.caffeinemc.mods.sodium.client;

public class SodiumClientMod {
    private static final Options OPTIONS = new Options();

    public static Options options() {
        return OPTIONS;
    }

    public static class Options {
        public final Performance performance = new Performance();
    }

    public static class Performance {
        public boolean useFogOcclusion = true;
    }
}
