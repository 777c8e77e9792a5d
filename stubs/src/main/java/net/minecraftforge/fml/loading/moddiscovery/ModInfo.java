// Stand-in for Forge's ModInfo (Forge is not served by any registry here): one loaded mod.
package net.minecraftforge.fml.loading.moddiscovery;

import java.nio.file.Path;

public class ModInfo {
    private final String modId;
    private final String displayName;
    private final ModFileInfo owningFile;

    public ModInfo(final String modId, final String displayName, final Path file) {
        this.modId = modId;
        this.displayName = displayName;
        this.owningFile = new ModFileInfo(new ModFile(file));
    }

    public String getModId() {
        return modId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ModFileInfo getOwningFile() {
        return owningFile;
    }
}
