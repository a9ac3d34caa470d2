/*
 * Wires up the client side of the flashlight: a toggle key, listeners for ticks, item use, logout,
 * chunk and level unloads, config loads and render stages, plus the config screen and a resource
 * reload hook. A press of the toggle key, or a use-item action when that key shares the vanilla
 * use binding, goes to doToggleFlashlight, which finds a flashlight in either hand and sends a
 * toggle request packet to the server. The static toggleArmed and toggleKeyWasDown flags are
 * shared by the tick path and the item-use path, so each physical press toggles at most once.
 * Chunk, level and config events reach the render manager's shadow caches, and the render stages
 * drive its per-frame passes.
 */
package com.selmerix.flashlightmod.client;

import com.selmerix.flashlightmod.client.render.FlashlightAlbedoOverlay;
import com.selmerix.flashlightmod.client.render.FlashlightAlbedoShaders;
import com.selmerix.flashlightmod.client.render.FlashlightArmBlendManager;
import com.selmerix.flashlightmod.client.render.FlashlightBatteryClientTooltip;
import com.selmerix.flashlightmod.client.render.FlashlightDebugRenderer;
import com.selmerix.flashlightmod.client.render.FlashlightRenderManager;
import com.selmerix.flashlightmod.client.render.FlashlightShadowMapOverlay;
import com.selmerix.flashlightmod.client.render.GlassPositionManager;
import com.selmerix.flashlightmod.client.render.TestLightManager;
import com.selmerix.flashlightmod.compat.FlashlightAlbedoFlag;
import com.selmerix.flashlightmod.event.FlashlightToggleHandler;
import com.selmerix.flashlightmod.item.FlashlightBatteryTooltip;
import com.selmerix.flashlightmod.item.FlashlightItem;
import com.selmerix.flashlightmod.network.NetworkHandler;
import com.selmerix.flashlightmod.network.packet.FlashlightToggleRequestPacket;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.concurrent.Executor;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client-side event subscriptions: keybinds, config screen, and reload listeners.
 * Only referenced via {@code DistExecutor.unsafeRunWhenOn(Dist.CLIENT)} in
 * {@link com.selmerix.flashlightmod.FlashlightMod} to prevent the server from loading
 * client-only classes and triggering a ClassNotFoundException.
 */
@OnlyIn(Dist.CLIENT)
public class ClientEvents {

    // Development flag for the shader tuner key; disabled, so TUNER_KEY stays null.
    public static final boolean TUNER_ENABLED = false;

    /**
     * Translation key of the controls-menu category that groups this mod's keys.
     */
    private static final String KEY_CATEGORY = "key.categories.flashlightmod";

    /**
     * Defaults to mouse button 1, which in GLFW numbering is the right button and matches
     * vanilla's default use key, so out of the box the item-use path does the toggling rather than
     * the tick path.
     */
    public static final KeyMapping TOGGLE_KEY = new KeyMapping(
            "key.flashlightmod.toggle",
            InputConstants.Type.MOUSE,
            1,
            KEY_CATEGORY
    );

    public static final KeyMapping TUNER_KEY = null;

    /**
     * Must run during mod construction, because several listeners added here handle registration
     * events that fire only once during loading.
     */
    public static void register() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Mod-bus listeners
        modEventBus.addListener(ClientEvents::clientSetup);
        modEventBus.addListener(ClientEvents::onRegisterReloadListeners);
        modEventBus.addListener(ClientEvents::onRegisterTooltipComponents);
        modEventBus.addListener(ClientEvents::onRegisterKeyMappings);
        // Shader program registration.
        modEventBus.addListener(FlashlightAlbedoShaders::register);

        // Forge-bus listeners (client ticks, item use, logout, overlays, chunk/level events)
        MinecraftForge.EVENT_BUS.addListener(ClientEvents::onClientTick);
        // The tick and item-use listeners split the toggling between them; which one acts depends
        // on isToggleKeyBoundToUseItem.
        MinecraftForge.EVENT_BUS.addListener(ClientEvents::onRightClickItem);
        MinecraftForge.EVENT_BUS.addListener(FlashlightArmBlendManager::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(ClientEvents::onLoggingOut);
        // Shadow map overlay.
        MinecraftForge.EVENT_BUS.addListener(FlashlightShadowMapOverlay::onRenderGui);
        // Albedo overlay.
        MinecraftForge.EVENT_BUS.addListener(FlashlightAlbedoOverlay::onRenderGui);
        MinecraftForge.EVENT_BUS.addListener(ClientEvents::onChunkLoad);
        MinecraftForge.EVENT_BUS.addListener(ClientEvents::onChunkUnload);
        MinecraftForge.EVENT_BUS.addListener(ClientEvents::onLevelUnload);
        MinecraftForge.EVENT_BUS.addListener(ClientEvents::onRenderLevelStage);
        // Config load/reload invalidates all shadow caches.
        modEventBus.addListener(ClientEvents::onConfigLoading);
        modEventBus.addListener(ClientEvents::onConfigReloading);

        // Supplies the config button in the mods list; the factory passes the screen it was opened
        // from into FlashlightConfigScreen.
        ModLoadingContext.get().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, screen) -> new FlashlightConfigScreen(screen))
        );
    }

    /**
     * Without this the key would neither appear in the controls screen nor report any presses.
     */
    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_KEY);
    }

    // One toggle per physical press: disarmed after toggling, re-armed when the key is released.
    private static boolean toggleArmed = true;
    /**
     * Held state from the previous tick, used to spot the release that re-arms toggling.
     */
    private static boolean toggleKeyWasDown = false;

    /**
     * Acts only in the END phase, so the key is read once per tick. Example: holding the key for
     * 10 ticks toggles on tick 1 and disarms; ticks 2 to 10 see toggleArmed false; the first tick
     * with the key up re-arms, and the next press toggles again.
     */
    private static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Drain queued clicks; the held state is checked below.
        while (TOGGLE_KEY.m_90859_()) {
        }
        // Toggling uses the held state instead of counted clicks, so holding the key never repeats
        // the toggle.
        boolean isDown = TOGGLE_KEY.m_90857_();
        // Re-arms only on a down-to-up change; this also re-arms after a press that
        // onRightClickItem consumed.
        if (toggleKeyWasDown && !isDown) {
            toggleArmed = true;
        }
        toggleKeyWasDown = isDown;

        // Skip when a GUI is open to ignore keypresses while typing in chat / GUIs.
        if (mc.f_91080_ == null) {
            // Toggles once per press; when bound to the use key, onRightClickItem handles it instead.
            if (isDown && toggleArmed && !isToggleKeyBoundToUseItem(mc)) {
                doToggleFlashlight(mc);
                toggleArmed = false;
            }
        }
    }

    /**
     * Acts only when the stack is a FlashlightItem and the toggle key shares the use binding;
     * otherwise the event passes through untouched and the tick handler does the toggling.
     */
    private static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        if (!(event.getItemStack().m_41720_() instanceof FlashlightItem)) {
            return;
        }
        // Only handle (and cancel) the use action when the toggle key is bound to the vanilla use key;
        // otherwise the tick handler does the toggling.
        Minecraft mc = Minecraft.m_91087_();
        if (!isToggleKeyBoundToUseItem(mc)) {
            return;
        }
        if (toggleArmed) {
            doToggleFlashlight(mc);
            toggleArmed = false;
        }
        // Canceled on every matching event, armed or not, so repeated use events while the button
        // is held neither toggle again nor reach the item's own use handling.
        event.setCanceled(true);
    }

    /**
     * Compares the bound inputs themselves, so any shared binding counts, including a keyboard key
     * bound to both; returns false while f_91066_ is null.
     */
    private static boolean isToggleKeyBoundToUseItem(Minecraft mc) {
        return mc.f_91066_ != null && TOGGLE_KEY.getKey().equals(mc.f_91066_.f_92095_.getKey());
    }

    /**
     * Prefers the main hand and looks at the off hand only when the main hand holds no flashlight;
     * when neither does, the fallback stack fails the check below and nothing is sent.
     */
    private static void doToggleFlashlight(Minecraft mc) {
        if (mc.f_91074_ == null) {
            return;
        }
        ItemStack main = mc.f_91074_.m_21205_();
        ItemStack off = mc.f_91074_.m_21206_();
        ItemStack flashlight = main.m_41720_() instanceof FlashlightItem ? main
                : off.m_41720_() instanceof FlashlightItem ? off : ItemStack.f_41583_;
        if (flashlight.m_41619_()) {
            return;
        }
        // Turning off is shown on the client right away; the server handles the toggle request.
        if (FlashlightItem.isFlashlightOn(flashlight)) {
            FlashlightToggleHandler.updateClientFlashlightState(mc.f_91074_.m_20148_(), false);
        }
        // The packet is built with no arguments, so it names neither a hand nor the wanted state.
        NetworkHandler.NETWORK_CHANNEL.send(
                PacketDistributor.SERVER.noArg(),
                new FlashlightToggleRequestPacket()
        );
    }

    /**
     * Clears TestLightManager on logout so its contents do not carry into the next session.
     */
    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        TestLightManager.clear();
    }

    /**
     * Load and unload both pass the chunk's two position fields to onChunkColumnChanged; events
     * whose level is null or fails the level check are ignored.
     */
    private static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() != null && event.getLevel().m_5776_()) {
            FlashlightRenderManager.onChunkColumnChanged(
                    event.getChunk().m_7697_().f_45578_,
                    event.getChunk().m_7697_().f_45579_);
        }
    }

    private static void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() != null && event.getLevel().m_5776_()) {
            FlashlightRenderManager.onChunkColumnChanged(
                    event.getChunk().m_7697_().f_45578_,
                    event.getChunk().m_7697_().f_45579_);
        }
    }

    /**
     * A level unload invalidates every shadow cache, not only one column's.
     */
    private static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() != null && event.getLevel().m_5776_()) {
            FlashlightRenderManager.invalidateAllShadowCaches();
        }
    }

    /**
     * Drives the flashlight renderer each frame: frame start, the opaque depth snapshot (not
     * during the mod's own albedo pass, which fires that stage again), then the lighting pass.
     */
    private static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            GlassPositionManager.beginFrame(event.getPartialTick());
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES && !FlashlightAlbedoFlag.ACTIVE) {
            FlashlightRenderManager.captureOpaqueDepth();
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            // Dispatch uses this frame's camera, projection and current pose matrix; the debug
            // renderer then draws getLastFrameLights(), so it must run after dispatch to show this
            // frame's lights.
            FlashlightRenderManager.dispatch(event.getCamera(), event.getProjectionMatrix(),
                    event.getPoseStack().m_85850_().m_252922_(), event.getPartialTick());
            FlashlightDebugRenderer.render(FlashlightRenderManager.getLastFrameLights(), event.getPoseStack(),
                    event.getPartialTick());
        }
    }

    /**
     * Loading and reloading both invalidate, covering the first config read and later edits to the
     * config file.
     */
    private static void onConfigLoading(ModConfigEvent.Loading event) {
        FlashlightRenderManager.invalidateAllShadowCaches();
    }

    private static void onConfigReloading(ModConfigEvent.Reloading event) {
        FlashlightRenderManager.invalidateAllShadowCaches();
    }

    // --- Mod bus listeners ---

    // No client setup work is currently required.
    private static void clientSetup(FMLClientSetupEvent event) {
    }

    /**
     * Maps the FlashlightBatteryTooltip data type to the client class that draws it; without this
     * the tooltip component would have no renderer.
     */
    private static void onRegisterTooltipComponents(RegisterClientTooltipComponentFactoriesEvent event) {
        event.register(FlashlightBatteryTooltip.class, FlashlightBatteryClientTooltip::new);
    }

    /**
     * The listener does no preparation work: it hands null to the preparation barrier and, once
     * that future completes, runs scheduleRecompile on gameExecutor, so a recompile is scheduled
     * after every resource reload.
     */
    private static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((
                PreparableReloadListener.PreparationBarrier preparationBarrier,
                ResourceManager resourceManager,
                ProfilerFiller preparationsProfiler,
                ProfilerFiller reloadProfiler,
                Executor backgroundExecutor,
                Executor gameExecutor) -> preparationBarrier
                .m_6769_(null)
                .thenRunAsync(FlashlightRenderManager::scheduleRecompile, gameExecutor));
    }
}
