// Stand-in for Minecraft's ParticleOptions: what a particle looks like.
package net.minecraft.core.particles;

public interface ParticleOptions {
    String describe();
}
