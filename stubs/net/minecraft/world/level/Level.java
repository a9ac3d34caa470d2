// Stand-in for Minecraft's Level (stubs/): only the members the mod calls. No blocks, fluids or
// weather: an open overworld in daylight. Sounds that reach this client print "[sound] <id>".
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level {

    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    /** NETHER */
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    /** END */
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    private static final ResourceKey<Biome> PLAINS = ResourceKey.m_135785_(
            ResourceKey.m_135788_(new ResourceLocation("worldgen/biome")), new ResourceLocation("plains"));

    /** isClientSide */
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final List<Player> players = new ArrayList<>();
    /**
     * getChunkNow always gives null here. Minecraft's gives the chunk whenever it is loaded.
     */
    private final ChunkSource chunkSource = new ChunkSource() {
        @Override
        public LevelChunk m_7131_(int x, int z) { return null; }
    };
    protected long gameTime;
    protected long dayTime = 1000L;

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) {
        this.f_46443_ = isClientSide;
        this.dimension = dimension;
    }

    /** isClientSide() */
    public boolean m_5776_() { return f_46443_; }

    /** dimension() */
    public ResourceKey<Level> m_46472_() { return dimension; }

    /** getServer(): null on the client. */
    public MinecraftServer m_7654_() { return null; }

    /** players() */
    public List<? extends Player> m_6907_() { return players; }

    /** Host: a player enters this level. */
    public void addPlayer(Player player) {
        if (!players.contains(player)) players.add(player);
    }

    /** Host: a player leaves this level. */
    public void removePlayer(Player player) {
        players.remove(player);
    }

    /** getPlayerByUUID(uuid) */
    public Player m_46003_(UUID uuid) {
        for (Player p : m_6907_()) {
            if (p.m_20148_().equals(uuid)) return p;
        }
        return null;
    }

    /** Host: one game tick passes (game time and day time advance). */
    public void advanceTime() {
        gameTime++;
        dayTime++;
    }

    /** getGameTime() */
    public long m_46467_() { return gameTime; }

    /** getDayTime() */
    public long m_46468_() { return dayTime; }

    /** isThundering() */
    public boolean m_46470_() { return false; }

    /** isRaining() */
    public boolean m_46471_() { return false; }

    /** getFluidState(pos) */
    public FluidState m_6425_(BlockPos pos) { return FluidState.EMPTY; }

    /** getBrightness(layer, pos): open sky, no block light. */
    public int m_45517_(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY ? 15 : 0; }

    /** getBiome(pos) */
    public Holder<Biome> m_204166_(BlockPos pos) { return () -> Optional.of(PLAINS); }

    /** clip(context): no blocks here, so every ray misses. */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 to = ctx.m_45693_();
        Vec3 d = ctx.m_45702_().m_82546_(to);
        return BlockHitResult.m_82426_(to, nearest(d), BlockPos.m_274446_(to));
    }

    private static Direction nearest(Vec3 d) {
        double ax = Math.abs(d.f_82479_), ay = Math.abs(d.f_82480_), az = Math.abs(d.f_82481_);
        if (ax >= ay && ax >= az) return d.f_82479_ > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return d.f_82480_ > 0 ? Direction.UP : Direction.DOWN;
        return d.f_82481_ > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** getChunkSource() */
    public ChunkSource m_7726_() { return chunkSource; }

    /**
     * playSound(except, x, y, z, sound, source, volume, pitch). On the server the sound goes to every
     * nearby player but {@code except} (here: the one player, so only when except is null); on the
     * client only a sound the local player makes is played. A sound heard prints "[sound] <id>".
     */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch) {
        boolean heard = m_5776_() ? except != null : except == null;
        if (heard) System.out.println("[sound] " + sound.m_11660_());
    }

}
