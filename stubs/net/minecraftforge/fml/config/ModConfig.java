// Stand-in for Forge's ModConfig (stubs/): one config spec with its TOML file (night-config).
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.WritingMode;

import net.minecraftforge.common.ForgeConfigSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger("ModConfig");

    public enum Type {
        COMMON,
        CLIENT,
        SERVER;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;
    private final String fileName;
    private CommentedFileConfig configData;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this(type, spec, modId, modId + "-" + type.extension() + ".toml");
    }

    public Type getType() {
        return type;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    public String getFileName() {
        return fileName;
    }

    public CommentedFileConfig getConfigData() {
        return configData;
    }

    public Path getFullPath() {
        return configData == null ? null : configData.getNioPath();
    }

    /** Opens (or creates) the file under configDir, corrects it against the spec and saves it. */
    public void load(Path configDir) {
        Path file = configDir.resolve(fileName);
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new RuntimeException("Cannot create config folder " + configDir, e);
        }
        CommentedFileConfig data = CommentedFileConfig.builder(file).sync().preserveInsertionOrder()
                .writingMode(WritingMode.REPLACE).build();
        try {
            data.load();
        } catch (ParsingException e) {
            LOGGER.warn("Config file {} could not be parsed ({}); it is backed up and rewritten with defaults",
                    file, e.getMessage());
            try {
                Files.move(file, file.resolveSibling(fileName + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException io) {
                throw new RuntimeException("Cannot back up broken config " + file, io);
            }
            data = CommentedFileConfig.builder(file).sync().preserveInsertionOrder()
                    .writingMode(WritingMode.REPLACE).build();
        }
        configData = data;
        // Nothing watches the file after this load, so edits made while the game runs are not
        // reloaded and no Reloading event follows, unlike Forge, which watches each config file
        // and reloads it.
        spec.setConfig(data);
    }

    public void save() {
        if (configData != null) {
            configData.save();
        }
    }
}
