// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable, not the real one.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(String id, boolean cancellable) { super(id, cancellable); }

    /** Host: for RETURN injections, carrying the value the method is returning. */
    public CallbackInfoReturnable(String id, boolean cancellable, R returnValue) { super(id, cancellable); this.returnValue = returnValue; }

    /** Sets the value and cancels the call (the target returns it). */
    public void setReturnValue(R value) {
        cancel();
        returnValue = value;
    }

    public R getReturnValue() { return returnValue; }
}
