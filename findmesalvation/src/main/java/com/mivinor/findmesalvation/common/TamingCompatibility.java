/*
 * Selects the allowed taming paths: BOTH enables salvation and original, DISABLED neither.
 */
package com.mivinor.findmesalvation.common;

public enum TamingCompatibility {
    OURS_ONLY,
    ORIGINAL_ONLY,
    BOTH,
    DISABLED;

    public boolean allowsSalvation() {
        return this == OURS_ONLY || this == BOTH;
    }

    public boolean allowsOriginal() {
        return this == ORIGINAL_ONLY || this == BOTH;
    }
}
