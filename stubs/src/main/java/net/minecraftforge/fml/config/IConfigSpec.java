// Stand-in for Forge's IConfigSpec: a config layout that a loaded file is read through.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.Config;

public interface IConfigSpec<T extends IConfigSpec<T>> {
    /** The file's values from now on; null brings back the defaults. */
    void acceptConfig(Config data);
}
