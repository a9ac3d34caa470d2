// Stand-in for Minecraft's Language (stubs/): the en_us translation table, read from the lang JSON
// files of every namespace under assets/ (classpath and resource packs), through night-config json.
package net.minecraft.locale;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.json.JsonFormat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleResourceManager;

public class Language {

    private static volatile Language instance;

    /**
     * Minecraft's own en_us entries for the vanilla keys the mod uses; the game's language assets
     * are not here, so these stand in for them (a resource's lang file may override them).
     */
    private static final Map<String, String> VANILLA = Map.ofEntries(
            Map.entry("options.on", "ON"),
            Map.entry("options.off", "OFF"),
            Map.entry("options.generic_value", "%s: %s"),
            Map.entry("gui.done", "Done"),
            Map.entry("gui.cancel", "Cancel"),
            Map.entry("block.minecraft.air", "Air"),
            Map.entry("permissions.requires.player", "A player is required to run this command here"),
            Map.entry("permissions.requires.entity", "An entity is required to run this command here"),
            Map.entry("command.context.here", "<--[HERE]"),
            Map.entry("command.failed", "An unexpected error occurred trying to execute that command"));

    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    /** getInstance(): loads assets/<ns>/lang/en_us.json on first use. */
    public static Language m_128107_() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = load(SimpleResourceManager.client(), "en_us");
                l = instance;
            }
        }
        return l;
    }

    /** Reloads the table from the given resource manager (assets/<ns>/lang/<code>.json, later packs win). */
    public static void reload(ResourceManager manager, String code) {
        instance = load(manager, code);
    }

    private static Language load(ResourceManager manager, String code) {
        Map<String, String> table = new HashMap<>(VANILLA);
        for (String ns : manager.m_7187_()) {
            ResourceLocation file = new ResourceLocation(ns, "lang/" + code + ".json");
            for (Resource res : manager.m_213829_(file)) {
                try (InputStream in = res.m_215507_(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    Config config = JsonFormat.minimalInstance().createParser().parse(r);
                    for (Config.Entry e : config.entrySet()) {
                        Object v = e.getValue();
                        // Values are kept as written. Vanilla also rewrites %d and %f formats to
                        // %s, which MutableComponent here rejects, so the key is shown. Non-string
                        // values are skipped silently.
                        if (v instanceof String s) table.put(e.getKey(), s);
                    }
                } catch (Exception e) {
                    System.err.println("[lang] Couldn't read " + file + " from " + res.m_215506_() + ": " + e);
                }
            }
        }
        return new Language(table);
    }

    /** getOrDefault(key): the key itself when missing. */
    public String m_6834_(String key) {
        return table.getOrDefault(key, key);
    }

}
