// Stand-in for Forge's ModFileInfo (Forge is not served by any registry here): a mod's file entry.
package net.minecraftforge.fml.loading.moddiscovery;

public class ModFileInfo {
    private final ModFile file;

    public ModFileInfo(final ModFile file) {
        this.file = file;
    }

    public ModFile getFile() {
        return file;
    }
}
