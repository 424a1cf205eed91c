// Stand-in for Minecraft's Registry: only a type marker here.
package net.minecraft.core;

public interface Registry<T> {
}
