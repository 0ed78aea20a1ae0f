// Stand-in for Mixin's org.spongepowered.asm.mixin.Final, not the real one.
package org.spongepowered.asm.mixin;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD, ElementType.METHOD})
public @interface Final {
}
