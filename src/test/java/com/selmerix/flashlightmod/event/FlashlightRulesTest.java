/*
 * Plays the server rules through TestHost's typed commands and checks the printed output: drain
 * per second, battery checks when toggling, auto-off, rejoin, the charge command's errors, and the
 * handling of packets on each side. Tests that change FlashlightConfig put the old value back in a
 * finally block, because TestHost state and the config outlive a single test. The packet test
 * encodes, decodes and handles each packet through deliver, so a mismatch in encode/decode order
 * shows up as unread bytes.
 */
package com.selmerix.flashlightmod.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmerix.flashlightmod.client.render.TestLightManager;
import com.selmerix.flashlightmod.config.FlashlightConfig;
import com.selmerix.flashlightmod.example.TestHost;
import com.selmerix.flashlightmod.network.packet.FlashlightAnimationPacket;
import com.selmerix.flashlightmod.network.packet.FlashlightStatePacket;
import com.selmerix.flashlightmod.network.packet.TestLightSpawnPacket;

import io.netty.buffer.Unpooled;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.Test;

/** The server rules jobs 2 to 8 rest on: battery checks, drain, auto-off, rejoin, the command's errors, packets. */
class FlashlightRulesTest {

    @Test
    void drainingTheLastEnergyKeepsTheLightUntilTheNextSecondAndRejoiningTurnsItOff() {
        // A battery of 10 FE is exactly one second of drain, so 20 ticks take it to 0.
        TestHost.flashlightWithBattery(10);
        String out = TestHost.type("key", "tick 20", "inv");
        // At 0 FE the light is still on: running out is only acted on at the following
        // once-a-second check.
        assertTrue(out.contains("flashlight on (model on=1.0) battery 0"), out);
        out = TestHost.type("logout", "login", "inv");
        // Rejoining with an empty battery turns the light off without a sound.
        assertTrue(out.contains("flashlight off (model on=0.0) battery 0") && !out.contains("[sound]"), out);
    }

    @Test
    void aMissingBatteryTurnsTheLightOffSilentlyButNeverBlocksTurningOff() {
        TestHost.flashlightWithBattery(10000);
        // The sequence is: on, eject the battery by clicking the flashlight with an empty cursor,
        // off, then on again. Turning off works with no battery, but turning on does not.
        String out = TestHost.type("key", "click 0", "key", "key");
        assertTrue(out.endsWith("[actionbar] Flashlight off\n[actionbar] The flashlight has no battery\n"), out);

        TestHost.flashlightWithBattery(10000);
        // Here the battery is ejected while the light is on and the game runs for a second without
        // any further input.
        out = TestHost.type("key", "click 0", "tick 20", "inv");
        assertTrue(out.contains("flashlight off (model on=0.0) no battery"), out);
        // The search starts at the "Flashlight on" text, past its own "[actionbar] " tag, so any
        // later "[" would mean an extra sound, message or other tagged event when the light went
        // off.
        assertFalse(out.substring(out.indexOf("Flashlight on")).contains("["), out);
    }

    @Test
    void withoutTheBatteryRequirementTheLightNeedsNoBatteryNeverDrainsAndTakesNone() {
        TestHost.flashlightWithBattery(10);
        FlashlightConfig.REQUIRE_BATTERY_TO_FUNCTION.set(false);
        try {
            // The first flashlight runs a full second on a 10 FE battery; then a second,
            // battery-less flashlight is given, selected in slot 1 and turned on.
            String out = TestHost.type("key", "tick 20", "give flashlight", "slot 1", "key", "inv", "tooltip 1");
            // Still 10 FE after 20 ticks, so nothing drained while the battery was not required.
            assertTrue(out.contains("0: 1 flashlightmod:flashlight on (model on=1.0) battery 10"), out);
            assertTrue(out.contains("*1: 1 flashlightmod:flashlight on (model on=1.0) no battery"), out);
            assertTrue(out.endsWith("  Flashlight\n  Status: On (green)\n"), out);
            // Clicking a battery onto the battery-less flashlight does not insert it; the click
            // swaps the stacks instead, so the flashlight ends up on the cursor.
            out = TestHost.type("give battery", "pick 2", "click 1");
            assertTrue(out.endsWith("cursor: 1 flashlightmod:flashlight on (model on=1.0) no battery\n"), out);
        } finally {
            // Restored even when an assertion fails, because later tests expect a battery to be
            // required.
            FlashlightConfig.REQUIRE_BATTERY_TO_FUNCTION.set(true);
        }
    }

    @Test
    void theOffHandKeepsTheLightOnAndWithoutAutoOffAnySlotDoes() {
        FlashlightConfig.AUTO_OFF_ON_SLOT_CHANGE.set(true);
        try {
            TestHost.flashlightWithBattery(10000);
            // swap moves the lit flashlight to the off-hand slot 40, so with auto-off on, changing
            // the selected slot to 3 does not count as putting it away.
            String out = TestHost.type("key", "swap", "slot 3", "tick", "inv");
            assertTrue(out.contains("40: 1 flashlightmod:flashlight on"), out);
        } finally {
            FlashlightConfig.AUTO_OFF_ON_SLOT_CHANGE.set(false);
        }
        TestHost.flashlightWithBattery(10000);
        String out = TestHost.type("key", "slot 3", "tick 20", "inv");
        // With auto-off off, the light left in slot 0 keeps running and drains 10 FE per 20 ticks:
        // 10000 becomes 9990.
        assertTrue(out.contains("0: 1 flashlightmod:flashlight on (model on=1.0) battery 9990"), out);
    }

    @Test
    void chargeCommandErrorsAndLimits() {
        TestHost.flashlightWithBattery(100);
        // After swap the charged flashlight is in the off hand, and an amount far above capacity
        // is capped at the 10000 FE maximum.
        String out = TestHost.type("give flashlight", "swap", "/chargeflashlight 2147483647", "inv");
        assertTrue(out.contains("[feedback] Battery charged to 10000 / 10000 FE"), out);
        assertTrue(out.contains("40: 1 flashlightmod:flashlight off (model on=0.0) battery 10000"), out);
        // Slot 1 holds the new flashlight without a battery. The command reports that one and does
        // not charge the full off-hand light, so the main hand is looked at first.
        out = TestHost.type("slot 1", "/chargeflashlight 5");
        assertTrue(out.contains("[error] The flashlight has no battery inserted"), out);

        MinecraftServer server = TestHost.host().server();
        // Run through the server directly, not by a player, which the command rejects.
        out = TestHost.capture(() -> server.m_129892_().m_230957_(server.m_129893_(), "chargeflashlight"));
        assertTrue(out.contains("[error] Only a player can use this command"), out);
        ServerPlayer player = server.m_6846_().m_11314_().get(0);
        // At permission level 0 the command cannot be used, so the dispatcher answers as it does
        // for an unknown command. The level goes back to 4 in finally for later tests.
        player.setPermissionLevel(0);
        try {
            out = TestHost.type("/chargeflashlight");
        } finally {
            player.setPermissionLevel(4);
        }
        assertTrue(out.contains("[error] Unknown or incomplete command"), out);
    }

    /** Encodes a packet, decodes it and hands it to its handler on the given side. */
    private static <P> void deliver(P packet, BiConsumer<P, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, P> decoder,
                                    BiConsumer<P, Supplier<NetworkEvent.Context>> handler, NetworkDirection direction) {
        // Unpooled.buffer() grows as needed, so the encoder can write as much as it likes.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        encoder.accept(packet, buffer);
        P decoded = decoder.apply(buffer);
        // Every byte written must be read back; otherwise encode and decode disagree on length or
        // order.
        assertEquals(0, buffer.unwrap().readableBytes());
        // The direction decides which side the handler thinks it is on: PLAY_TO_CLIENT is received
        // by the client, PLAY_TO_SERVER by the server.
        NetworkEvent.Context context = new NetworkEvent.Context(direction, null);
        handler.accept(decoded, () -> context);
    }

    @Test
    void packetsAboutAWatchedPlayerReachTheClientAndServerCopiesAreDropped() {
        // Starts from a clean host so that TestLightManager holds no lights left over from other
        // tests.
        TestHost.reset();
        UUID other = UUID.randomUUID();
        NetworkDirection toClient = NetworkDirection.PLAY_TO_CLIENT, toServer = NetworkDirection.PLAY_TO_SERVER;
        deliver(new FlashlightAnimationPacket(other, true, "off"), FlashlightAnimationPacket::encode,
                FlashlightAnimationPacket::decode, FlashlightAnimationPacket::handle, toClient);
        assertTrue(FlashlightToggleHandler.isFlashlightOn(other));
        assertEquals("off", FlashlightToggleHandler.getFlashlightHandSide(other));
        deliver(new FlashlightAnimationPacket(other, true, null), FlashlightAnimationPacket::encode,
                FlashlightAnimationPacket::decode, FlashlightAnimationPacket::handle, toClient);
        // A null hand side in an animation packet clears the stored side.
        assertNull(FlashlightToggleHandler.getFlashlightHandSide(other));
        deliver(new FlashlightStatePacket(other, false), FlashlightStatePacket::encode,
                FlashlightStatePacket::decode, FlashlightStatePacket::handle, toServer);
        // A state packet received on the server is dropped, so the light stays on.
        assertTrue(FlashlightToggleHandler.isFlashlightOn(other));
        deliver(new FlashlightStatePacket(other, false), FlashlightStatePacket::encode,
                FlashlightStatePacket::decode, FlashlightStatePacket::handle, toClient);
        assertFalse(FlashlightToggleHandler.isFlashlightOn(other));

        TestLightSpawnPacket light = new TestLightSpawnPacket(new Vec3(1, 2, 3), new Vec3(0, 0, 4));
        // Received on the server, the spawn packet adds no light.
        deliver(light, TestLightSpawnPacket::encode, TestLightSpawnPacket::decode, TestLightSpawnPacket::handle, toServer);
        assertTrue(TestLightManager.getAll().isEmpty());
        deliver(light, TestLightSpawnPacket::encode, TestLightSpawnPacket::decode, TestLightSpawnPacket::handle, toClient);
        TestLightManager.TestLight spawned = TestLightManager.getAll().values().iterator().next();
        assertEquals(new Vec3(1, 2, 3), spawned.worldPos());
        // The direction (0, 0, 4) is normalised on arrival to length 1.
        assertEquals(new Vec3(0, 0, 1), spawned.worldDir());
        // The expected values assume the common config holds a 25 degree half-angle (cosine about
        // 0.9063) and a 24 block range.
        assertEquals(Math.cos(Math.toRadians(25)), spawned.coneAngleCos(), 1e-6);
        assertEquals(24f, spawned.range());
    }
}
