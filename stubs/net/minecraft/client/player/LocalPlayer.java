// Stand-in for Minecraft's LocalPlayer (stubs/): the player this client controls.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Inventory;

public class LocalPlayer extends AbstractClientPlayer {
    /** inventory may be null for a fresh one, or the server player's to share it */
    public LocalPlayer(ClientLevel level, UUID uuid, String name, Inventory inventory) {
        super(level, uuid, name, inventory);
        // As after joining: the local player is one of its client level's players.
        level.addPlayer(this);
    }
}
