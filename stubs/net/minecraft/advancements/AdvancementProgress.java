// Stand-in for Minecraft's AdvancementProgress (stubs/): which criteria one player has met.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {

    private final Advancement advancement;
    private final Set<String> granted = new HashSet<>();

    public AdvancementProgress(Advancement advancement) {
        this.advancement = advancement;
    }

    /** isDone(): every requirement group has a granted criterion. */
    public boolean m_8193_() {
        List<List<String>> req = advancement.requirements();
        if (req.isEmpty()) return false;
        for (List<String> group : req) {
            if (group.stream().noneMatch(granted::contains)) return false;
        }
        return true;
    }

    /** grantProgress(criterion): true when newly granted. */
    public boolean m_8196_(String criterion) {
        return advancement.criteriaNames().contains(criterion) && granted.add(criterion);
    }

}
