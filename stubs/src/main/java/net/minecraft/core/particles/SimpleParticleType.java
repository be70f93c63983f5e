// Stand-in for Minecraft's SimpleParticleType.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    private final String name;

    public SimpleParticleType(String name, boolean overrideLimiter) {
        super(overrideLimiter);
        this.name = name;
    }

    @Override
    public String toString() {
        // Builds the id from the stored name with a fixed minecraft namespace, whereas Minecraft
        // takes a particle type's id from its registry.
        return "minecraft:" + name;
    }
}
