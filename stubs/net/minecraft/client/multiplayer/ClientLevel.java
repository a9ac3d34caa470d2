// Stand-in for Minecraft's ClientLevel (stubs/): the client's level, with its players and entities.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache();
    private final List<Entity> otherEntities = new ArrayList<>();

    /** The overworld, as the client sees it. */
    public ClientLevel() {
        this(Level.f_46428_);
    }

    public ClientLevel(ResourceKey<Level> dimension) {
        super(true, dimension);
    }

    /** players: the client-side players of this level */
    @Override
    public List<AbstractClientPlayer> m_6907_() {
        // This builds a new list on each call, so changing it does not change the level, unlike
        // Minecraft's live player list.
        List<AbstractClientPlayer> list = new ArrayList<>();
        for (Player player : super.m_6907_()) {
            if (player instanceof AbstractClientPlayer clientPlayer) list.add(clientPlayer);
        }
        return list;
    }

    /** Host: adds a non-player entity (players go through addPlayer). */
    public void addEntity(Entity entity) {
        otherEntities.add(entity);
    }

    public void removeEntity(Entity entity) {
        otherEntities.remove(entity);
    }

    /** entitiesForRendering: players and other entities */
    public Iterable<Entity> m_104735_() {
        List<Entity> all = new ArrayList<>(super.m_6907_());
        all.addAll(otherEntities);
        return all;
    }

    /** getChunkSource */
    @Override
    public ClientChunkCache m_7726_() {
        return chunkSource;
    }
}
