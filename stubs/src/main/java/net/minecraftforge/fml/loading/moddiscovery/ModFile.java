// Stand-in for Forge's ModFile (Forge is not served by any registry here): the file a mod came from.
package net.minecraftforge.fml.loading.moddiscovery;

import java.nio.file.Path;

public class ModFile {
    private final Path filePath;

    public ModFile(final Path filePath) {
        this.filePath = filePath;
    }

    public Path getFilePath() {
        return filePath;
    }
}
