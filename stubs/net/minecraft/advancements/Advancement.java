// Stand-in for Minecraft's Advancement (stubs/): id, display title, criteria and requirements, as
// read from data/<ns>/advancements/<path>.json.
package net.minecraft.advancements;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Advancement {

    private final ResourceLocation id;
    private final Component title;
    private final Set<String> criteria;
    private final List<List<String>> requirements;
    private final boolean announce;

    public Advancement(ResourceLocation id, Component title, Set<String> criteria, List<List<String>> requirements,
                       boolean announce) {
        this.id = id;
        this.title = title;
        this.criteria = criteria;
        this.requirements = requirements;
        this.announce = announce;
    }

    /** getId() */
    public ResourceLocation m_138327_() { return id; }

    /** The display title, or null for an advancement without display. */
    public Component getTitle() { return title; }

    /** Whether a completion is announced in chat (display.announce_to_chat). */
    public boolean announces() { return announce; }

    /** getCriteria() names */
    public Set<String> criteriaNames() { return criteria; }

    /** getRequirements(): all groups must be met, each by any one of its criteria. */
    public List<List<String>> requirements() { return requirements; }

    @Override
    public String toString() { return "Advancement[" + id + "]"; }
}
