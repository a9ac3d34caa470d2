// Stand-in for Minecraft's ServerAdvancementManager (stubs/): the server's advancements, loaded from
// data/<ns>/advancements/**.json through night-config json.
package net.minecraft.server;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.json.JsonFormat;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ServerAdvancementManager {

    private static final String FOLDER = "advancements";

    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    /** Loads every advancement file from the manager's data. */
    public void reload(ResourceManager manager) {
        advancements.clear();
        Map<ResourceLocation, Resource> files = manager.m_214159_(FOLDER, id -> id.m_135815_().endsWith(".json"));
        for (Map.Entry<ResourceLocation, Resource> e : files.entrySet()) {
            String path = e.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(e.getKey().m_135827_(),
                    path.substring(FOLDER.length() + 1, path.length() - ".json".length()));
            try (Reader r = e.getValue().m_215508_()) {
                Config json = JsonFormat.minimalInstance().createParser().parse(r);
                advancements.put(id, parse(id, json));
            } catch (Exception ex) {
                System.err.println("[advancements] Parsing error loading custom advancement " + id + ": " + ex.getMessage());
            }
        }
    }

    /**
     * Only criterion names, requirements and the display's title and announce_to_chat are read
     * here; parent, rewards, criterion triggers, the other display fields and Minecraft's checks
     * on them are all skipped, where Minecraft builds and validates them.
     */
    private static Advancement parse(ResourceLocation id, Config json) {
        Config criteriaJson = json.get("criteria");
        if (criteriaJson == null || criteriaJson.isEmpty()) throw new IllegalArgumentException("Advancement criteria cannot be empty");
        Set<String> criteria = new LinkedHashSet<>();
        for (Config.Entry c : criteriaJson.entrySet()) criteria.add(c.getKey());

        List<List<String>> requirements = new ArrayList<>();
        Object reqJson = json.valueMap().get("requirements");
        if (reqJson instanceof List<?> groups && !groups.isEmpty()) {
            for (Object g : groups) {
                List<String> group = new ArrayList<>();
                for (Object name : (List<?>) g) {
                    if (!criteria.contains(String.valueOf(name)))
                        throw new IllegalArgumentException("Unknown required criterion '" + name + "'");
                    group.add(String.valueOf(name));
                }
                requirements.add(group);
            }
        } else {
            for (String c : criteria) requirements.add(List.of(c));
        }

        Component title = null;
        boolean announce = false;
        Object display = json.valueMap().get("display");
        if (display instanceof Config d) {
            title = component(d.valueMap().get("title"));
            Object a = d.valueMap().get("announce_to_chat");
            announce = !(a instanceof Boolean b) || b;
        }
        return new Advancement(id, title, criteria, requirements, announce);
    }

    /** A JSON text component: a string, {"text": ...} or {"translate": ..., "with": [...]}, or a list of these. */
    static Component component(Object json) {
        if (json == null) return null;
        if (json instanceof String s) return Component.m_237113_(s);
        if (json instanceof List<?> list) {
            var out = Component.m_237119_();
            for (Object o : list) {
                Component c = component(o);
                if (c != null) out.m_7220_(c);
            }
            return out;
        }
        if (json instanceof Config c) {
            Map<String, Object> m = c.valueMap();
            if (m.get("translate") instanceof String key) {
                List<Object> args = new ArrayList<>();
                if (m.get("with") instanceof List<?> with) {
                    for (Object w : with) args.add(w instanceof String || w instanceof Number ? w : component(w));
                }
                return Component.m_237110_(key, args.toArray());
            }
            return Component.m_237113_(String.valueOf(m.getOrDefault("text", "")));
        }
        return Component.m_237113_(String.valueOf(json));
    }

    /** getAdvancement(id): null when unknown. */
    public Advancement m_136041_(ResourceLocation id) {
        return advancements.get(id);
    }

}
