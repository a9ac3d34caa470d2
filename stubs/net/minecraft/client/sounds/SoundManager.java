// Stand-in for Minecraft's SoundManager (stubs/): sounds played on the client are handed to a listener (the host prints them).
package net.minecraft.client.sounds;

import java.util.function.Consumer;

public class SoundManager {
    private Consumer<String> listener = id -> { };

    public void setListener(Consumer<String> listener) {
        this.listener = listener;
    }

    /** Plays a sound by its id, e.g. "minecraft:ui.button.click". */
    public void play(String soundId) {
        // Nothing is heard here; the id only reaches the listener, unlike vanilla, which plays the
        // sound.
        listener.accept(soundId);
    }
}
