// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.At, not the real one.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME) @Target({})
public @interface At {
    String value();

    String target() default "";
}
