// Stand-in for Minecraft's Minecraft (stubs/): the client singleton with the parts the mod reads; the host builds it and fills it in.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    /** player */
    public LocalPlayer f_91074_;
    /** level */
    public ClientLevel f_91073_;
    /** options */
    public final Options f_91066_ = new Options();
    /** gameRenderer */
    public final GameRenderer f_91063_;
    /** levelRenderer */
    public final LevelRenderer f_91060_ = new LevelRenderer();
    /** particleEngine */
    public final ParticleEngine f_91061_ = new ParticleEngine();
    /** textureManager */
    public final TextureManager f_90987_;
    /** font */
    public final Font f_91062_ = new Font();
    /** gameDirectory */
    public final File f_91069_;
    /** screen */
    public Screen f_91080_;

    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final ResourceManager resourceManager;
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private float frameTime;
    private boolean paused;

    /**
     * The host's start: opens the window (GL 4.3 core, hidden), creates the main render target of the
     * same size and becomes the singleton; the game directory is the working directory. Call on the
     * thread that renders.
     */
    public Minecraft(int width, int height, ResourceManager resourceManager) {
        this.f_91069_ = new File(".");
        this.resourceManager = resourceManager;
        this.window = new Window(width, height, "Minecraft");
        RenderSystem.initRenderThread();
        this.mainRenderTarget = new MainTarget(width, height);
        this.f_90987_ = new TextureManager(resourceManager);
        this.f_91063_ = new GameRenderer(this);
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** Host: the player and level joined (both null when leaving the world). */
    public void setLevel(ClientLevel level, LocalPlayer player) {
        this.f_91073_ = level;
        this.f_91074_ = player;
    }

    /** Host: the partial tick of the frame being drawn. */
    public void setFrameTime(float partialTick) {
        this.frameTime = partialTick;
    }

    /** getFrameTime */
    public float m_91296_() {
        return frameTime;
    }

    /** Host: the game is paused (e.g. a pausing screen is open in singleplayer). */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** isPaused */
    public boolean m_91104_() {
        return paused;
    }

    /** setScreen: the old screen is removed, the new one is initialised at the gui-scaled window size */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) {
            f_91080_.m_7861_();
        }
        // Here a null screen stays null, and opening a screen leaves keys held. Minecraft swaps in
        // a title or death screen for null and releases all key mappings.
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    /** getMainRenderTarget */
    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return f_90987_;
    }

    /** getResourceManager */
    public ResourceManager m_91098_() {
        return resourceManager;
    }

    /** getSoundManager */
    public SoundManager m_91106_() {
        return soundManager;
    }

    /** renderBuffers */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    /** getBlockEntityRenderDispatcher */
    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }
}
