// Stand-in for Forge's ModList (Forge is not served by any registry here): the mods the host loaded.
package net.minecraftforge.fml;

import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<ModInfo> mods = new CopyOnWriteArrayList<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(final String modId) {
        return mods.stream().anyMatch(mod -> mod.getModId().equals(modId));
    }

    public List<ModInfo> getMods() {
        return Collections.unmodifiableList(mods);
    }

    /** The host lists each mod it loads here. */
    public void addMod(final ModInfo mod) {
        mods.add(mod);
    }
}
