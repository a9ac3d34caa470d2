package com.selmerix.flashlightmod.client.render;

import com.selmerix.flashlightmod.config.FlashlightClientConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

// Decodes the video named by FlashlightClientConfig.VIDEO_PATTERN into an RGBA GL texture.
@OnlyIn(Dist.CLIENT)
public final class FlashlightVideoManager {

    private static final Logger LOGGER = LogManager.getLogger("FlashlightVideoManager");

    // Videos are bundled with the mod under assets/flashlightmod/videos/ and are listed and
    // loaded through ResourceManager. The VIDEO_PATTERN config option holds the bare file name
    // (no path, no extension) - see discoverVideos() / assetLocation().
    private static final String VIDEO_ASSET_DIR = "videos";
    private static final String VIDEO_EXT = ".mp4";

    /**
     * Bounds how far the decode thread can run ahead of the render thread; once 3 frames wait,
     * offer() blocks and decoding stalls until the renderer polls.
     */
    private static final int QUEUE_CAPACITY = 3;

    // The one active player (name == config value) and its GL texture. When the config value
    // does not match, the old player is stopped and a new one begins.
    private static Player player = null;
    private static int glTex = -1;
    private static int texW, texH;
    /**
     * Direct buffer reused across uploads; it is reallocated only when a frame needs more bytes
     * than it holds, so it never shrinks.
     */
    private static ByteBuffer uploadBuf;

    // Wall-clock frame pacing: nextFrameNanos is the time the next frame is due; it advances
    // by one interval per shown frame. 0 = not started yet.
    private static long nextFrameNanos = 0L;

    // A name that failed to resolve is remembered so we don't warn or re-scan every frame --
    // re-checked once a second so a video added later is picked up.
    private static String missingWarned = null;
    /**
     * Compared against System.nanoTime(), so only meaningful while missingWarned is set.
     */
    private static long nextMissingRecheck = 0L;

    // Keeps the video from advancing more than once per render frame; reset by beginFrame().
    private static boolean tickedThisFrame = false;

    private FlashlightVideoManager() {}

    // Resets the per-frame tick guard; call at the start of each render frame.
    public static void beginFrame() {
        tickedThisFrame = false;
    }

    // Scans the bundled assets/flashlightmod/videos directory via ResourceManager and returns the
    // bare file names (no path, no .mp4 extension) -- the exact strings accepted by
    // FlashlightClientConfig.VIDEO_PATTERN.
    public static List<String> discoverVideos() {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER); // sort + dedupe
        // Only namespace "flashlightmod" and paths ending in ".mp4" are listed, so files in other
        // namespaces or with other extensions never show up as choices.
        Map<ResourceLocation, Resource> found = Minecraft.m_91087_().m_91098_().m_214159_(
                VIDEO_ASSET_DIR,
                rl -> rl.m_135827_().equals("flashlightmod") && rl.m_135815_().endsWith(VIDEO_EXT));
        for (ResourceLocation rl : found.keySet()) {
            String path = rl.m_135815_();                    // "videos/foo.mp4"
            String file = path.substring(path.lastIndexOf('/') + 1); // "foo.mp4"
            // Cuts the extension by length: "foo.mp4" has 7 characters, minus 4 gives "foo".
            names.add(file.substring(0, file.length() - VIDEO_EXT.length()));
        }
        return new ArrayList<>(names);
    }

    // Maps a VIDEO_PATTERN file name to its bundled-asset location; namespace is always this
    // mod's (see discoverVideos -- the config holds a bare name, not a namespaced id).
    private static ResourceLocation assetLocation(String name) {
        return ResourceLocation.m_214293_("flashlightmod", VIDEO_ASSET_DIR + "/" + name + VIDEO_EXT);
    }

    // Must be called on the render thread. Decodes the selected video into an RGBA GL texture.
    // Returns the texture id, or -1 when none is available. Paced by wall clock against the
    // stream's real fps.
    public static int tickAndGetTextureId() {
        if (!FlashlightClientConfig.USE_VIDEO_PATTERN.get()) {
            stopPlayback();
            return -1;
        }
        String name = FlashlightClientConfig.VIDEO_PATTERN.get();
        if (name == null || name.isBlank()) {
            stopPlayback();
            return -1;
        }
        // A missing selection shouldn't hammer the log at render rate, but it also shouldn't
        // log once and never recover: re-checked once a second.
        if (player == null || !player.name.equals(name)) {
            if (name.equals(missingWarned)) {
                // The recheck below runs only for the name that already failed; a newly selected
                // name is looked up at once.
                if (System.nanoTime() < nextMissingRecheck) return -1; // already warned, not yet due
                nextMissingRecheck = System.nanoTime() + 1_000_000_000L;
            }
            // Any previous player and its texture are released before the lookup, so a failed
            // lookup leaves no stale video on screen.
            stopPlayback();
            ResourceLocation asset = assetLocation(name);
            // Verify the bundled video actually resolves; if not, leave the static texture.
            if (asset == null || Minecraft.m_91087_().m_91098_().m_213713_(asset).isEmpty()) {
                if (!name.equals(missingWarned)) {
                    missingWarned = name;
                    nextMissingRecheck = System.nanoTime() + 1_000_000_000L;
                    LOGGER.warn("[FlashlightVideo] Video \"{}\" not found in assets/flashlightmod/{}/, using the static texture instead",
                            name, VIDEO_ASSET_DIR);
                }
                return -1;
            }
            // Clearing this means a later failure of the same name logs again.
            missingWarned = null;
            player = new Player(name, asset);
            Thread t = new Thread(player, "Flashlight-Video-Decode");
            t.setDaemon(true);
            t.start();
            // Zero makes the first polled frame show at once and seat the schedule on "now".
            nextFrameNanos = 0L; // fresh player -> start pacing from this frame
        }
        if (player.failed) return -1; // video broke (codec, truncated file, ...) -- static texture, no retry loop

        // Next frame, if one is due. The queue is only polled here, never blocking-taken, so an
        // empty queue mid-stream just repeats the last frame. If playback fell more than four
        // intervals behind, re-seat to now instead of catching up.
        if (!tickedThisFrame) {
            tickedThisFrame = true;
            long now = System.nanoTime();
            if (now >= nextFrameNanos) {
                Frame f = player.queue.poll();
                if (f != null) {
                    uploadFrame(f);
                    long interval = player.frameIntervalNanos;
                    // Example at 30 fps, interval about 33.3 ms: if a frame is shown 200 ms late,
                    // 200 > 133 so the next is due now + 33.3 ms instead of several frames shown
                    // back to back.
                    nextFrameNanos = (nextFrameNanos == 0 || now - nextFrameNanos > interval * 4)
                            ? now + interval : nextFrameNanos + interval;
                }
            }
        }

        return glTex;
    }

    // Stops decoding and releases the GL texture. Must be called on the render thread
    // (GL calls are made directly).
    public static void stopPlayback() {
        if (player != null) {
            // The queue is cleared so a producer blocked in offer() finds room or sees stop within
            // its 100 ms wait; the thread is never joined.
            player.stop = true; // producer thread notices at its next offer()/read
            player.queue.clear();
            player = null;
        }
        if (glTex != -1) {
            GL11.glDeleteTextures(glTex);
            glTex = -1;
            texW = texH = 0;
        }
        nextFrameNanos = 0L;
    }

    private static void uploadFrame(Frame f) {
        // Saves the caller's binding and unpack state so the upload leaves GL state as other
        // renderers expect it.
        int prevTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        // Reset the unpack state so the tightly packed RGBA frame uploads correctly, and
        // restore it on the way out.
        int prevRowLen   = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
        int prevSkipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
        int prevSkipPix  = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
        int prevAlign    = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        // Rows are w*4 bytes, always a multiple of 4, so alignment 4 adds no padding between rows.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);

        // Reallocates storage only when the frame size changes; same-size frames just overwrite
        // via glTexSubImage2D.
        if (glTex != -1 && texW == f.width && texH == f.height) {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, glTex);
        } else {
            if (glTex != -1) GL11.glDeleteTextures(glTex);
            glTex = GL11.glGenTextures();
            texW = f.width;
            texH = f.height;
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, glTex);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, texW, texH, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        }

        // Example: 640x360 gives 640*360*4 = 921,600 bytes, matching the length of f.rgba built by
        // toRgbaFrame.
        int needed = texW * texH * 4;
        if (uploadBuf == null || uploadBuf.capacity() < needed) {
            uploadBuf = BufferUtils.createByteBuffer(needed);
        }
        uploadBuf.clear();
        uploadBuf.put(f.rgba, 0, needed);
        uploadBuf.flip();
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, texW, texH,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, uploadBuf);

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, prevRowLen);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, prevSkipRows);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, prevSkipPix);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, prevAlign);
    }

    private record Frame(byte[] rgba, int width, int height) {}

    private static final class Player implements Runnable {
        final String name;
        // Bundled-asset location; the .mp4 is read through ResourceManager at play time.
        final ResourceLocation asset;
        /**
         * Filled on the decode thread on first open; later loops reuse it without touching
         * ResourceManager again.
         */
        private byte[] assetBytes; // the whole .mp4, read once -- re-opened for each loop
        final ArrayBlockingQueue<Frame> queue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
        volatile boolean stop = false;
        volatile boolean failed = false;
        /**
         * Written by the decode thread, read by the render thread; defaults to 30 fps until the
         * stream's metadata is read.
         */
        volatile long frameIntervalNanos = 1_000_000_000L / 30;

        Player(String name, ResourceLocation asset) {
            this.name = name;
            this.asset = asset;
        }

        // Fresh channel over the cached bytes so each loop decodes from frame 0. The .mp4 is
        // read from ResourceManager once and kept in memory, which keeps the decoder seekable
        // (ByteBufferSeekableByteChannel).
        private SeekableByteChannel openChannel() throws IOException {
            if (assetBytes == null) {
                Resource res = Minecraft.m_91087_().m_91098_().m_213713_(asset)
                        .orElseThrow(() -> new IOException("bundled video vanished: " + asset));
                try (InputStream in = res.m_215507_()) {
                    assetBytes = in.readAllBytes();
                }
            }
            return ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(assetBytes));
        }

        @Override
        public void run() {
            try {
                while (!stop) {
                    // one loop pass = one full decode from the start; the video loops until
                    // stop is set.
                    try (SeekableByteChannel ch = openChannel()) {
                        FrameGrab grab = FrameGrab.createFrameGrab(ch);
                        DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
                        if (meta != null && meta.getTotalFrames() > 0 && meta.getTotalDuration() > 0) {
                            // Duration is in seconds: 10 s over 300 frames gives 33,333,333 ns,
                            // about 30 fps.
                            long interval = (long) (meta.getTotalDuration() * 1_000_000_000d / meta.getTotalFrames());
                            // Lower bound 1/120 s (8,333,333 ns), upper bound 1 s, so odd metadata
                            // cannot pace faster than 120 fps or slower than 1 fps.
                            frameIntervalNanos = Math.max(1_000_000_000L / 120, Math.min(1_000_000_000L, interval)); // clamp 1..120 fps
                        }
                        // count genuinely decoded frames: an empty grab means an unsupported or
                        // broken codec, and without this check the loop would spin on it
                        // forever instead of latching the texture off.
                        boolean decodedAny = false;
                        Picture pic;
                        while (!stop && (pic = grab.getNativeFrame()) != null) {
                            Frame frame = toRgbaFrame(pic);
                            decodedAny = true;
                            // Waits in 100 ms slices rather than blocking forever, so a stop
                            // request is seen within about 100 ms even with a full queue.
                            while (!stop && !queue.offer(frame, 100, TimeUnit.MILLISECONDS)) {
                                // blocked because queue is full
                            }
                        }
                        // Checked per pass, so a stream that played on earlier passes but yields
                        // no frames now also latches failed.
                        if (!decodedAny) {
                            throw new IOException("no decodable video frames (unsupported codec? MP4 with H.264 video is required)");
                        }
                    }
                }
            } catch (InterruptedException ignored) {
                // shutting down
            } catch (Throwable t) {
                // io, unsupported codec, truncated file: if the shader never gets frames it keeps
                // its static texture. Latching `failed` matters for the looped case: without
                // it, a file that opens but breaks mid-decode would be re-decoded from frame 0 on
                // every pass, burning CPU on a stream that can never play.
                LOGGER.warn("[FlashlightVideo] Failed to play \"{}\", falling back to the static texture (re-select the video to retry)",
                        name, t);
                // Once set, this player is never restarted; tickAndGetTextureId returns -1 until
                // the selected name changes and a new Player is built.
                failed = true;
            }
        }

        // Converts a decoded picture to tightly packed opaque RGBA, converting it to RGB first
        // when needed and keeping only the cropped area.
        private static Frame toRgbaFrame(Picture src) {
            Picture rgb = src;
            if (src.getColor() != ColorSpace.RGB) {
                // Keeps the source crop so the converted picture has the same visible area.
                rgb = Picture.createCropped(src.getWidth(), src.getHeight(), ColorSpace.RGB, src.getCrop());
                Transform transform = ColorUtil.getTransform(src.getColor(), ColorSpace.RGB);
                transform.transform(src, rgb);
            }
            int w = rgb.getCroppedWidth(), h = rgb.getCroppedHeight();
            byte[] plane = rgb.getPlaneData(0);
            // The RGB plane is packed 3 bytes per pixel over the full, uncropped width; rows are
            // stepped by that stride, not by the cropped width.
            int stride = rgb.getWidth() * 3;
            byte[] out = new byte[w * h * 4];
            int di = 0;
            for (int y = 0; y < h; y++) {
                int si = y * stride;
                for (int x = 0; x < w; x++) {
                    // jcodec stores samples signed (-128..127); shift to unsigned 0..255.
                    out[di++] = (byte) (plane[si++] + 128);
                    out[di++] = (byte) (plane[si++] + 128);
                    out[di++] = (byte) (plane[si++] + 128);
                    // Alpha is always fully opaque.
                    out[di++] = (byte) 0xFF;
                }
            }
            return new Frame(out, w, h);
        }
    }
}
