// Stand-in for Minecraft's AbstractClientPlayer (stubs/): a player as the client sees it.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractClientPlayer extends Player {
    /** clientLevel */
    public final ClientLevel f_108545_;

    protected AbstractClientPlayer(ClientLevel level, UUID uuid, String name, Inventory inventory) {
        super(level, uuid, name, inventory);
        this.f_108545_ = level;
    }

    /** getDeltaMovementLerped */
    public Vec3 m_272267_(float partialTick) {
        // partialTick is ignored; Minecraft blends last tick's motion with this tick's.
        return m_20184_();
    }

    /** getModelName: skins are not loaded, so the wide model */
    public String getModelName() {
        return "default";
    }
}
