// Stand-in for the Mixin library's CallbackInfoReturnable (stubs/): only the members the mod calls.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(R returnValue) {
        this.returnValue = returnValue;
    }

    public R getReturnValue() {
        return this.returnValue;
    }

    // Setting a return value cancels the target method, as in Mixin.
    public void setReturnValue(R returnValue) {
        this.returnValue = returnValue;
        this.cancel();
    }
}
