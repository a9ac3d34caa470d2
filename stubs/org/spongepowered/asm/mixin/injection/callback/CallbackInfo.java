// Stand-in for the Mixin library's CallbackInfo (stubs/): only the members the mod calls.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private boolean cancelled;

    /**
     * Always marks cancelled, unlike Mixin, which throws when the injection is not cancellable.
     */
    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }
}
