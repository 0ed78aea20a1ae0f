// Stand-in for Mixin's org.spongepowered.asm.mixin.Pseudo, not the real one.
package org.spongepowered.asm.mixin;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface Pseudo {
}
