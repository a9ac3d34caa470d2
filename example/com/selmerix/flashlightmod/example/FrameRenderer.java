/*
 * Draws one frame into the game's main render target and saves it as a PNG file. The constructor
 * compiles a two-stage shader program and uploads a fixed triangle list into a vertex array once.
 * render then places the camera at the player's eyes, draws that scene with depth testing,
 * dispatches every Forge level render stage and then the GUI post event into the same target, and
 * reads the target's pixels back. The constructor therefore has to run before any call to render.
 */
package com.selmerix.flashlightmod.example;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Minecraft's part of a frame (shared/HOST.md, "A frame"): a plain scene (a floor and a wall
 * before the player, with depth) in the main target, the level render stages in vanilla's order,
 * the GUI event, and the main target written to a PNG.
 */
public class FrameRenderer {

    /**
     * Each position is multiplied by uMVP and the colour passes through unchanged; locations 0 and
     * 1 match the two attribute pointers set up in the constructor.
     */
    private static final String VERTEX = """
            #version 330 core
            layout(location = 0) in vec3 Position;
            layout(location = 1) in vec3 Color;
            uniform mat4 uMVP;
            out vec3 color;
            void main() { gl_Position = uMVP * vec4(Position, 1.0); color = Color; }
            """;
    /**
     * Alpha is written as 1, so the result is the same whether blending is on or off.
     */
    private static final String FRAGMENT = """
            #version 330 core
            in vec3 color;
            out vec4 fragColor;
            void main() { fragColor = vec4(color, 1.0); }
            """;

    /** Night-time scene: a grey floor at y 0 and a wall 10 blocks ahead (+Z), both dimly lit. */
    private static final float[] SCENE = {
            -30, 0, -10, 0.08f, 0.08f, 0.08f,   30, 0, -10, 0.08f, 0.08f, 0.08f,   30, 0, 10, 0.08f, 0.08f, 0.08f,
            -30, 0, -10, 0.08f, 0.08f, 0.08f,   30, 0, 10, 0.08f, 0.08f, 0.08f,   -30, 0, 10, 0.08f, 0.08f, 0.08f,
            -30, 0, 10, 0.06f, 0.06f, 0.07f,   30, 0, 10, 0.06f, 0.06f, 0.07f,   30, 12, 10, 0.06f, 0.06f, 0.07f,
            -30, 0, 10, 0.06f, 0.06f, 0.07f,   30, 12, 10, 0.06f, 0.06f, 0.07f,   -30, 12, 10, 0.06f, 0.06f, 0.07f,
    };

    private final Minecraft mc;
    private final int program, vao;

    public FrameRenderer(Minecraft mc) {
        this.mc = mc;
        program = GL20.glCreateProgram();
        // Each pair holds a shader source and a one-letter tag, and the tag alone picks the shader
        // type.
        for (String[] source : new String[][] {{VERTEX, "v"}, {FRAGMENT, "f"}}) {
            int shader = GL20.glCreateShader(source[1].equals("v") ? GL20.GL_VERTEX_SHADER : GL20.GL_FRAGMENT_SHADER);
            GL20.glShaderSource(shader, source[0]);
            GL20.glCompileShader(shader);
            GL20.glAttachShader(program, shader);
        }
        // Linking happens only after both shaders are attached in the loop above.
        GL20.glLinkProgram(program);
        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        // The buffer id is not kept in a field; the attribute pointers below record this bound
        // buffer in the vertex array's state, which is enough to draw from it later.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, GL15.glGenBuffers());
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, SCENE, GL15.GL_STATIC_DRAW);
        GL20.glEnableVertexAttribArray(0);
        // Stride 24 is six floats of 4 bytes: xyz then rgb, so the colour attribute starts at byte
        // offset 12 (three floats).
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 24, 0L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, 24, 12L);
        // Unbinding keeps later GL calls made by other code from changing this vertex array's
        // state.
        GL30.glBindVertexArray(0);
    }

    /** Renders one frame from the player's eyes and writes it to file; returns the file. */
    public Path render(Path file) {
        // A fixed partial tick of 1.0 is passed to both the render stages and the GUI event.
        float partialTick = 1.0f;
        LocalPlayer player = mc.f_91074_;
        Vec3 eye = player.m_146892_();
        Camera camera = mc.f_91063_.m_109153_();
        camera.setup(player, eye, player.m_146908_(), player.m_146909_(), false);

        // 70 degrees of field of view, near plane 0.05 and far plane 256; WIDTH is cast to float
        // first, giving 854/480 ≈ 1.78, where integer division would give 1.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0),
                (float) Host.WIDTH / Host.HEIGHT, 0.05f, 256.0f);
        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().rotateX((float) Math.toRadians(camera.m_90589_()))
                .rotateY((float) Math.toRadians(camera.m_90590_() + 180.0f));
        // The same projection is handed to RenderSystem, so the dispatched stages see what the
        // scene below was drawn with.
        RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_);

        RenderTarget target = mc.m_91385_();
        target.m_83947_(true);
        GL11.glClearColor(0.01f, 0.01f, 0.03f, 1.0f);
        GL11.glClearDepth(1.0);
        // Depth is cleared to 1.0, the far value, so with LEQUAL the first fragment at any pixel
        // always passes the depth test.
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glDisable(GL11.GL_BLEND);
        // With culling off, each triangle is drawn whichever way its vertices wind.
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL20.glUseProgram(program);
        // MVP = projection × rotation × translate(-eye): world points are first moved so the eye
        // is the origin. For example, with the eye at (0, 2, 0), the floor corner (30, 0, 10)
        // becomes (30, -2, 10) before the rotation.
        Matrix4f mvp = new Matrix4f(projection).mul(pose.m_85850_().m_252922_())
                .translate((float) -eye.f_82479_, (float) -eye.f_82480_, (float) -eye.f_82481_);
        // Transpose is false because JOML's get(float[]) writes column-major order, which is the
        // order GL reads.
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "uMVP"), false, mvp.get(new float[16]));
        GL30.glBindVertexArray(vao);
        // 72 floats / 6 per vertex = 12 vertices, which makes four triangles: two for the floor
        // and two for the wall.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, SCENE.length / 6);
        GL30.glBindVertexArray(0);
        // The program is unbound before the Forge stages run, so their drawing does not use this
        // shader.
        GL20.glUseProgram(0);

        // The frustum is built from the rotation only, with no eye translation, together with the
        // same projection.
        Frustum frustum = new Frustum(pose.m_85850_().m_252922_(), projection);
        // Stages are dispatched in the enum's declaration order, and the target call is repeated
        // before each one, so every handler starts from the same binding whatever the previous
        // handler left.
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            target.m_83947_(true);
            ForgeHooksClient.dispatchRenderStage(stage, mc.f_91060_, pose, projection, 0, partialTick, camera, frustum);
        }
        target.m_83947_(true);
        // The GUI event comes after all stages, so anything it draws lands on top of the scene.
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics(), partialTick));
        return save(target, file);
    }

    private static Path save(RenderTarget target, Path file) {
        int w = target.f_83915_, h = target.f_83916_;
        // Four bytes per pixel, so 854×480 takes 1,639,680 bytes; BufferUtils gives the direct
        // buffer that glReadPixels writes into.
        ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.f_83920_);
        GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // GL rows start at the bottom, so image row y reads GL row h-1-y; with h = 480, y
                // = 0 reads row 479.
                int i = ((h - 1 - y) * w + x) * 4;
                // Alpha is dropped for TYPE_INT_RGB, and each byte is masked with 0xFF because
                // Java bytes are signed: -1 must become 255, not a sign-extended -1.
                image.setRGB(x, y, (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8 | (pixels.get(i + 2) & 0xFF));
            }
        }
        try {
            ImageIO.write(image, "png", file.toFile());
        } catch (IOException e) {
            // The failure is rethrown unchecked, so render declares no checked exception;
            // Host.handle catches it as a RuntimeException and prints it.
            throw new UncheckedIOException(e);
        }
        return file;
    }
}
