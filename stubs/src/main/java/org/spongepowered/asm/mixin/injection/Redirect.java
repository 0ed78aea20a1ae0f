// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.Redirect, not the real one.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
public @interface Redirect {
    String[] method();

    At at();
}
