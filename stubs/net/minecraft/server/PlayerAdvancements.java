// Stand-in for Minecraft's PlayerAdvancements (stubs/): one player's advancement progress (kept
// for the server's lifetime). Completing an advancement prints "[advancement] <title or id>" once.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;

public class PlayerAdvancements {

    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();

    /** getOrStartProgress(advancement) */
    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, AdvancementProgress::new);
    }

    /** award(advancement, criterion): true when the criterion is newly granted. */
    public boolean m_135988_(Advancement advancement, String criterion) {
        AdvancementProgress p = m_135996_(advancement);
        boolean wasDone = p.m_8193_();
        if (!p.m_8196_(criterion)) return false;
        // Only prints the title; Minecraft also grants the rewards and may announce it in chat.
        if (!wasDone && p.m_8193_()) {
            String title = advancement.getTitle() != null ? advancement.getTitle().getString() : advancement.m_138327_().toString();
            System.out.println("[advancement] " + title);
        }
        return true;
    }
}
