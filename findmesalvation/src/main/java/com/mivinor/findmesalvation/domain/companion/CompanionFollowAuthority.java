/*
 * Salvation's own follow logic is used unless native following is both preferred and available.
 */
package com.mivinor.findmesalvation.domain.companion;

public final class CompanionFollowAuthority {
    private CompanionFollowAuthority() {
    }

    public static boolean useSalvation(boolean preferNative, boolean nativeAvailable) {
        return !preferNative || !nativeAvailable;
    }
}
