package com.selmerix.flashlightmod.network.packet;

import com.selmerix.flashlightmod.client.render.TestLightManager;
import com.selmerix.flashlightmod.config.FlashlightConfig;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client: spawns a stationary test light at a position, pointing along a direction. The
 * cone and range come from the common config when the packet arrives.
 */
public class TestLightSpawnPacket {

    /**
     * Sent as six doubles, 48 bytes in all, position first. Encode and decode must keep the same
     * count and order, or every later field is misread.
     */
    private final Vec3 pos;
    private final Vec3 dir;

    public TestLightSpawnPacket(Vec3 pos, Vec3 dir) {
        this.pos = pos;
        this.dir = dir;
    }

    /**
     * Write order is position x, y, z, then direction x, y, z; decode reads in the same order.
     */
    public static void encode(TestLightSpawnPacket pkt, FriendlyByteBuf buffer) {
        buffer.writeDouble(pkt.pos.f_82479_);
        buffer.writeDouble(pkt.pos.f_82480_);
        buffer.writeDouble(pkt.pos.f_82481_);
        buffer.writeDouble(pkt.dir.f_82479_);
        buffer.writeDouble(pkt.dir.f_82480_);
        buffer.writeDouble(pkt.dir.f_82481_);
    }

    public static TestLightSpawnPacket decode(FriendlyByteBuf buffer) {
        Vec3 pos = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        Vec3 dir = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        return new TestLightSpawnPacket(pos, dir);
    }

    /**
     * The packet is marked handled at once on either side. The spawn itself waits for the main
     * thread, and a copy arriving on the server does nothing.
     */
    public static void handle(TestLightSpawnPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            // Ignored when received on the server. TestLightManager is client-only, so it is only
            // touched through DistExecutor.
            if (context.getDirection().getReceptionSide().isClient()) {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> spawnClientLight(pkt));
            }
        });
        context.setPacketHandled(true);
    }

    private static void spawnClientLight(TestLightSpawnPacket pkt) {
        // The cone is stored as the cosine of the configured half-angle, as TestLightManager expects.
        float coneCos = (float) Math.cos(Math.toRadians(FlashlightConfig.CONE_HALF_ANGLE_DEG.get()));
        // Both values come from the receiving side's config when the packet arrives, not from the
        // sender.
        float range = FlashlightConfig.BEAM_RANGE.get().floatValue();
        TestLightManager.spawn(pkt.pos, pkt.dir.m_82541_(), coneCos, range, 1.0f);
    }
}
