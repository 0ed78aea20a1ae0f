// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.callback.CallbackInfo, not the real one.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private final String id;
    private final boolean cancellable;
    private boolean cancelled;

    /** Host: made per injected call; cancellable as the @Inject says. */
    public CallbackInfo(String id, boolean cancellable) { this.id = id; this.cancellable = cancellable; }

    public String getId() { return id; }



    public void cancel() {
        if (!cancellable) throw new IllegalStateException("The call " + id + " is not cancellable.");
        cancelled = true;
    }
}
