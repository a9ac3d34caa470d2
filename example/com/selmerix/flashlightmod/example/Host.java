/*
 * Drives the flashlight mod from typed text lines. start builds the client, posts the mod's
 * lifecycle and registration events on a fresh mod bus in a fixed order, creates a server with one
 * player whose inventory is shared by the server and client player objects, and logs in. handle
 * maps each line to an action such as giving items, choosing a slot, clicking inventory slots,
 * pressing keys that run ticks, showing tooltips, moving energy, sending screen input or saving
 * frames, and prints the results to standard output. loggedIn gates world actions and slash
 * commands, and tick posts server events only while it is set; a failing line is printed and the
 * loop goes on.
 */
package com.selmerix.flashlightmod.example;

import com.mojang.blaze3d.platform.InputConstants;
import com.selmerix.flashlightmod.FlashlightMod;
import com.selmerix.flashlightmod.client.ClientEvents;
import com.selmerix.flashlightmod.item.BatteryItem;
import com.selmerix.flashlightmod.item.FlashlightItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.item.ItemPropertyFunction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.SimpleResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.gui.widget.ForgeSlider;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * The host's part, as Forge and Minecraft would do it, for one player (shared/HOST.md): loads the
 * mod, starts a world with one player and takes that player's input as typed lines.
 */
public class Host {

    /**
     * The frame size is also the aspect ratio FrameRenderer uses for its projection.
     */
    public static final int WIDTH = 854, HEIGHT = 480;
    /** Lines that act on the player in the world, refused while out of it. */
    private static final Set<String> IN_WORLD = Set.of("give", "slot", "swap", "pick", "click", "use", "key", "energy", "look");

    /**
     * Base directory for resourcepacks, config and every saved frame file.
     */
    private final Path dir;
    private Minecraft mc;
    private MinecraftServer server;
    private ServerPlayer serverPlayer;
    private LocalPlayer player;
    /**
     * Wraps the server player's inventory; its cursor is where pick and click leave the stacks
     * they take.
     */
    private InventoryMenu menu;
    private boolean loggedIn;
    private FrameRenderer frames;
    // The last mouse position and button in a screen
    private double mouseX, mouseY;
    /**
     * Kept from the last "mouse" line, so "release" drags and lets go of that same button.
     */
    private int mouseButton;

    public Host(Path dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        // The game logs at INFO, so the mod's info and warning lines print too.
        System.setProperty("org.apache.logging.log4j.level", "INFO");
        Host host = new Host(Path.of("."));
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // The loop ends at the end of input or when handle returns false for "quit"; handle does
        // all the work, so the body is empty.
        while ((line = in.readLine()) != null && host.handle(line)) {
        }
        // System.exit ends the JVM even if other non-daemon threads are still running.
        System.exit(0);
    }

    /** Forge's part, then Minecraft's part (shared/HOST.md, "What the example does at start"). */
    public void start() throws Exception {
        SimpleResourceManager resources = new SimpleResourceManager(dir.resolve("resourcepacks"));
        // The game object is created before the mod loads, because key mappings from the
        // registration event are added to mc.f_91066_ further down.
        mc = new Minecraft(WIDTH, HEIGHT, resources);

        // A fresh bus carries the mod's lifecycle events only; game events go through
        // MinecraftForge.EVENT_BUS.
        IEventBus modBus = new EventBus();
        FMLJavaModLoadingContext.loadMod(FlashlightMod.class, modBus);
        // Configs are loaded after the mod is constructed and before any registration or setup
        // event is posted.
        ModLoadingContext.loadConfigs(dir.resolve("config"), modBus);
        RegisterEvent.postAll(modBus);
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        modBus.post(keys);
        // The collected key mappings are added here, so use and pressToggleKey later find both the
        // use key and the toggle key.
        mc.f_91066_.addKeyMappings(keys.getKeyMappings());
        modBus.post(new RegisterClientTooltipComponentFactoriesEvent());
        modBus.post(new RegisterShadersEvent(resources));
        RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
        modBus.post(reload);
        for (PreparableReloadListener listener : reload.getListeners()) {
            // Each reload listener runs to completion right away: the barrier is an already
            // completed future, both executors run work inline, and join waits for the result.
            listener.m_5540_(CompletableFuture::completedFuture, resources, null, null, Runnable::run, Runnable::run).join();
        }

        server = new MinecraftServer();
        // A new random UUID is made each run; the client player at the next lines reuses that UUID
        // and the very same inventory object, so a change through either player shows in both.
        serverPlayer = new ServerPlayer(server, server.m_129783_(), UUID.randomUUID(), "Player", null);
        menu = new InventoryMenu(serverPlayer.m_150109_());
        player = new LocalPlayer(new ClientLevel(), serverPlayer.m_20148_(), "Player", serverPlayer.m_150109_());
        mc.f_91073_ = (ClientLevel) player.m_9236_();
        mc.f_91074_ = player;
        // The starting view is set before the first frame or command.
        look(0, 20);
        // Commands go onto the server's dispatcher before login, so slash commands work as soon as
        // start returns.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        // Created only after mc exists, since the constructor builds GL objects and keeps the game
        // object.
        frames = new FrameRenderer(mc);
        login();
    }

    /** Runs one input line; false once the player quits. */
    public boolean handle(String line) {
        // Splitting on whitespace runs; a blank line would leave a[0] empty, which is why it is
        // handled first below.
        String[] a = line.trim().split("\\s+");
        try {
            if (line.trim().isEmpty()) {
                return true;
            }
            // "/give x" runs as the command "give x"; slash lines skip the IN_WORLD check, but
            // command() itself refuses them while logged out.
            if (a[0].startsWith("/")) {
                command(line.trim().substring(1));
                return true;
            }
            // Lines not in IN_WORLD, such as inv, tooltip, tick, bind, frame and config, still
            // work while logged out.
            if (!loggedIn && IN_WORLD.contains(a[0])) {
                System.out.println("not in a world");
                return true;
            }
            switch (a[0]) {
                // The count defaults to 1; a missing item name throws
                // ArrayIndexOutOfBoundsException, which the catch below reports.
                case "give" -> give(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 1);
                // Only hotbar slots 0..8 are accepted; a value out of range throws before the
                // selection changes.
                case "slot" -> inventory().f_35977_ = range(Integer.parseInt(a[1]), 0, 8);
                case "swap" -> {
                    // The main-hand stack is held in a local, because the next line overwrites it.
                    ItemStack main = player.m_21205_();
                    player.m_21008_(InteractionHand.MAIN_HAND, player.m_21206_());
                    player.m_21008_(InteractionHand.OFF_HAND, main);
                }
                case "pick", "click" -> {
                    // "pick" sends button 0 and "click" button 1, both as a PICKUP click, and the
                    // inventory is printed afterwards.
                    menu.m_150399_(slotIndex(a[1]), a[0].equals("pick") ? 0 : 1, ClickType.PICKUP, serverPlayer);
                    inv();
                }
                case "use" -> use();
                case "key" -> pressToggleKey();
                case "bind" -> {
                    // Only two bindings are accepted: mouse button 1, or key code 82, which is
                    // GLFW's code for R.
                    ClientEvents.TOGGLE_KEY.m_90848_(switch (a[1]) {
                        case "use" -> InputConstants.Type.MOUSE.m_84895_(1);
                        case "r" -> InputConstants.m_84827_(82, 0);
                        default -> throw new IllegalArgumentException("bind use or bind r");
                    });
                    KeyMapping.m_90854_();
                    System.out.println("toggle key bound to " + ClientEvents.TOGGLE_KEY.getKey());
                }
                case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "tooltip" -> tooltip(slotIndex(a[1]));
                case "inv" -> inv();
                case "energy" -> energy(slotIndex(a[1]), a[2], Integer.parseInt(a[3]));
                case "look" -> look(Float.parseFloat(a[1]), Float.parseFloat(a[2]));
                // The file name is resolved against dir, and render returns the path that is
                // printed.
                case "frame" -> System.out.println("saved " + frames.render(dir.resolve(a[1])));
                case "config" -> {
                    Optional<BiFunction<Minecraft, Screen, Screen>> factory = ConfigScreenHandler.getScreenFactory();
                    // orElseThrow fails with NoSuchElementException when no config screen factory
                    // is registered, and the catch below reports it; the parent screen passed in
                    // is null.
                    mc.m_91152_(factory.orElseThrow().apply(mc, null));
                    screen();
                }
                case "mouse", "release", "scroll", "press" -> screenInput(a);
                case "close" -> {
                    if (mc.f_91080_ != null) {
                        // 256 is the Escape code, the same value keyCode gives for "escape".
                        mc.f_91080_.m_7933_(256, 0, 0);
                    }
                    // The screen field is read again after the key, so the output shows whether
                    // the screen actually closed.
                    System.out.println(mc.f_91080_ == null ? "screen closed" : "screen: " + mc.f_91080_.m_96636_().getString());
                }
                case "logout" -> logout();
                case "login" -> login();
                case "quit" -> {
                    // The only input that returns false and so ends the loop in main.
                    return false;
                }
                default -> System.out.println("unknown input: " + line.trim());
            }
        } catch (RuntimeException e) {
            System.out.println("can't do that: " + line.trim() + " (" + e + ")");
        }
        return true;
    }

    private void command(String text) {
        if (!loggedIn) {
            System.out.println("not in a world");
            return;
        }
        // The text runs with the server player's m_20203_() as its source.
        server.m_129892_().m_230957_(serverPlayer.m_20203_(), text);
    }

    private void give(String name, int count) {
        // The first stack in the mod tab's m_261235_() list whose registry key's m_135815_()
        // equals the name is given; the count is set on the stack from m_41777_().
        for (ItemStack stack : FlashlightMod.FLASHLIGHT_TAB.get().m_261235_()) {
            if (ForgeRegistries.ITEMS.getKey(stack.m_41720_()).m_135815_().equals(name)) {
                ItemStack given = stack.m_41777_();
                given.m_41764_(count);
                inventory().m_36054_(given);
                System.out.println("given " + count + " " + name);
                return;
            }
        }
        System.out.println("no such item in the creative tab: " + name);
    }

    /** Presses and releases the use key: the key state for one tick, then the item use. */
    private void use() {
        // The use binding is read on every call, so the current binding is always the one used.
        InputConstants.Key useKey = mc.f_91066_.f_92095_.getKey();
        KeyMapping.m_90837_(useKey, true);
        KeyMapping.m_90835_(useKey);
        // Hands are tried in enum order; if posting the event returns true, no hand is used, and
        // otherwise only the first non-empty hand's stack is used.
        for (InteractionHand hand : InteractionHand.values()) {
            if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand))) {
                break;
            }
            ItemStack stack = serverPlayer.m_21120_(hand);
            if (!stack.m_41619_()) {
                stack.m_41682_(serverPlayer.m_9236_(), serverPlayer, hand);
                break;
            }
        }
        // One tick runs with the key down and another after it is released, so tick handlers see
        // both states.
        tick(1);
        KeyMapping.m_90837_(useKey, false);
        tick(1);
    }

    private void pressToggleKey() {
        InputConstants.Key key = ClientEvents.TOGGLE_KEY.getKey();
        // When the toggle key shares the use binding, the press goes through use(), so the item
        // use happens as well as the key state.
        if (key.equals(mc.f_91066_.f_92095_.getKey())) {
            use();
            return;
        }
        KeyMapping.m_90837_(key, true);
        KeyMapping.m_90835_(key);
        tick(1);
        KeyMapping.m_90837_(key, false);
        tick(1);
    }

    /** One game tick: the integrated server's, then the client's. */
    public void tick(int n) {
        // Runs n ticks; zero or a negative n runs none.
        for (int i = 0; i < n; i++) {
            // Server tick events are posted only while logged in; client tick events are posted
            // every tick.
            if (loggedIn) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
                server.advanceTick();
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    private void tooltip(int index) {
        ItemStack stack = inventory().m_8020_(index);
        if (stack.m_41619_()) {
            System.out.println("slot " + index + " is empty");
            return;
        }
        // Each tooltip line is printed with the name of its colour formatting when it has one.
        for (Component line : stack.m_41651_(player, TooltipFlag.f_256752_)) {
            ChatFormatting colour = line.m_7383_().getColorFormatting();
            System.out.println("  " + line.getString() + (colour == null ? "" : " (" + colour.m_126666_() + ")"));
        }
        if (stack.m_150947_()) {
            // Prints the bar width out of 13 and the colour as six hex digits, so 0x00FF00 prints
            // as #00FF00.
            System.out.printf("  bar: width %d of 13, colour #%06X%n", stack.m_150948_(), stack.m_150949_());
        }
        // The tooltip image is turned into a client component by the registered factory, and its
        // width (measured with the game font) and height are printed.
        stack.m_150921_().ifPresent(image -> {
            ClientTooltipComponent c = RegisterClientTooltipComponentFactoriesEvent.create(image);
            System.out.println("  image: " + c.getClass().getSimpleName() + " " + c.m_142069_(mc.f_91062_) + "x" + c.m_142103_());
        });
    }

    /** Inventory, cursor, each flashlight's on state and model property, battery energy. */
    private void inv() {
        Inventory inv = inventory();
        // Indexes 0..40 cover vanilla's main slots 0–35, armour 36–39 and offhand 40; the size
        // check skips any index the inventory lacks, and "*" marks the selected slot.
        for (int i = 0; i <= 40; i++) {
            if (i < inv.m_6643_() && !inv.m_8020_(i).m_41619_()) {
                System.out.println("  " + (i == inv.f_35977_ ? "*" : " ") + i + ": " + describe(inv.m_8020_(i)));
            }
        }
        System.out.println("  cursor: " + (menu.m_142621_().m_41619_() ? "empty" : describe(menu.m_142621_())));
    }

    private String describe(ItemStack stack) {
        String text = stack.m_41613_() + " " + ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (stack.m_41720_() instanceof FlashlightItem) {
            // The "on" property function may be missing, in which case "?" is printed instead of a
            // value.
            ItemPropertyFunction on = ItemProperties.m_117829_(stack.m_41720_(), new ResourceLocation("on"));
            ItemStack battery = FlashlightItem.getBatteryInSlot(stack);
            text += (FlashlightItem.isFlashlightOn(stack) ? " on" : " off")
                    + " (model on=" + (on == null ? "?" : on.m_141951_(stack, mc.f_91073_, player, 0)) + ")"
                    + (battery.m_41619_() ? " no battery" : " battery " + BatteryItem.getEnergyStored(battery));
        } else if (stack.m_41720_() instanceof BatteryItem) {
            text += " energy " + BatteryItem.getEnergyStored(stack);
        }
        return text;
    }

    /** Another mod's machine uses the stack's Forge Energy capability. */
    private void energy(int index, String how, int amount) {
        ItemStack stack = inventory().m_8020_(index);
        // The capability is asked for with a null side.
        Optional<IEnergyStorage> storage = stack.getCapability(ForgeCapabilities.ENERGY, null).resolve();
        if (storage.isEmpty()) {
            System.out.println("slot " + index + " has no energy storage");
            return;
        }
        IEnergyStorage e = storage.get();
        // Any word other than "receive" extracts; both calls pass simulate = false, so energy
        // really moves.
        int moved = how.equals("receive") ? e.receiveEnergy(amount, false) : e.extractEnergy(amount, false);
        System.out.println(how + " " + moved + ", stored " + e.getEnergyStored() + " of " + e.getMaxEnergyStored());
    }

    private void look(float yaw, float pitch) {
        // Both players get the same angles, so the client camera and the server-side use agree.
        for (var p : List.of(player, serverPlayer)) {
            p.m_146922_(yaw);
            p.m_146926_(pitch);
        }
    }

    private void screenInput(String[] a) {
        Screen screen = mc.f_91080_;
        if (screen == null) {
            System.out.println("no screen is open");
            return;
        }
        switch (a[0]) {
            case "mouse" -> {
                double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]);
                // "right" picks button 1, and anything else, or no word at all, picks button 0.
                mouseButton = a.length > 3 && a[3].equals("right") ? 1 : 0;
                screen.m_6375_(x, y, mouseButton);
                // A zero-length drag at the press point follows the click, just as the release
                // case below drags before it lets go.
                screen.m_7979_(x, y, mouseButton, 0, 0);
                mouseX = x;
                mouseY = y;
            }
            case "release" -> {
                // The held button moves from the press point to here, then lets go.
                double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]);
                // The drag delta runs from the last point: "mouse 10 10" then "release 40 10"
                // gives dx 30, dy 0.
                screen.m_7979_(x, y, mouseButton, x - mouseX, y - mouseY);
                screen.m_6348_(x, y, mouseButton);
                mouseX = x;
                mouseY = y;
            }
            case "scroll" -> screen.m_6050_(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            case "press" -> screen.m_7933_(keyCode(a[1]), 0, 0);
            // handle routes only the four names above here, so this branch is never taken.
            default -> { }
        }
        screen();
    }

    private static int keyCode(String name) {
        return switch (name.toLowerCase()) {
            case "escape" -> 256;
            case "enter" -> 257;
            case "tab" -> 258;
            case "backspace" -> 259;
            case "right" -> 262;
            case "left" -> 263;
            case "down" -> 264;
            case "up" -> 265;
            case "space" -> 32;
            // A single character becomes its upper-case code, so "a" gives 65; any longer name
            // must be a number, or a NumberFormatException is thrown.
            default -> name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : Integer.parseInt(name);
        };
    }

    /**
     * Prints the open screen after drawing a frame of it (the screen updates its labels there): its
     * title and each visible widget with its text, top to bottom.
     */
    private void screen() {
        Screen screen = mc.f_91080_;
        if (screen == null) {
            System.out.println("screen closed");
            return;
        }
        // A frame is drawn at the last mouse position, cast to int, before the labels are read.
        screen.m_88315_(new GuiGraphics(), (int) mouseX, (int) mouseY, 0f);
        System.out.println("screen: " + screen.m_96636_().getString());
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener child : screen.m_6702_()) {
            // Only widgets with f_93624_ set are listed.
            if (child instanceof AbstractWidget w && w.f_93624_) {
                widgets.add(w);
            }
        }
        // Widgets are sorted by the second printed coordinate, then by the first.
        widgets.sort(Comparator.comparingInt(AbstractWidget::m_252907_).thenComparingInt(AbstractWidget::m_252754_));
        for (AbstractWidget w : widgets) {
            // ForgeSlider and its subclasses print as "slider", while any other widget prints its
            // own class name.
            String kind = w instanceof ForgeSlider ? "slider" : w.getClass().getSimpleName();
            System.out.printf("  [%s] %s at %d,%d %dx%d%s%s%n", kind, w.getShownText(), w.m_252754_(), w.m_252907_(),
                    w.m_5711_(), w.m_93694_(), w.f_93623_ ? "" : " (inactive)", w.m_93696_() ? " (focused)" : "");
        }
    }

    private void login() {
        if (loggedIn) {
            System.out.println("already in the world");
            return;
        }
        // The flag is set first, so a repeated login is refused.
        loggedIn = true;
        server.m_6846_().addPlayer(serverPlayer);
        // The player is on the list and the channel is connected before the login event is posted,
        // so its handlers find both in place.
        SimpleChannel.connect(serverPlayer);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));
        System.out.println("joined the world");
    }

    private void logout() {
        if (!loggedIn) {
            System.out.println("not in a world");
            return;
        }
        // Logout events are posted before the player is removed and the channel disconnected, and
        // the flag is cleared last.
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(serverPlayer));
        server.m_6846_().removePlayer(serverPlayer);
        SimpleChannel.disconnect();
        loggedIn = false;
        System.out.println("left the world");
    }

    private Inventory inventory() {
        // Always the server player's inventory, which the client player shares from start.
        return serverPlayer.m_150109_();
    }

    private static int slotIndex(String text) {
        int slot = Integer.parseInt(text);
        // Valid indexes are 0..35 and 40: 37 throws, while 35 and 40 are accepted.
        if (slot < 0 || slot > 40 || (slot > 35 && slot < 40)) {
            throw new IllegalArgumentException("no inventory slot " + slot);
        }
        return slot;
    }

    /**
     * Out-of-range values throw rather than being clamped.
     */
    private static int range(int value, int min, int max) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(value + " is not in " + min + ".." + max);
        }
        return value;
    }

    /** The integrated server (for tests that run a command from its console). */
    public MinecraftServer server() {
        return server;
    }

    /** Empties the inventory screen's cursor (for a fresh test start). */
    public void clearCursor() {
        // Replaces the cursor stack with the empty stack, whatever it held.
        menu.m_142503_(ItemStack.f_41583_);
    }
}
