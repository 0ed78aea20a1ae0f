/*
 * Enumerates the three salvation storage styles available for selection.
 */
package com.mivinor.findmesalvation.common;

public enum SalvationStorageStyle {
    COVENANT_SEAL,
    ABYSSAL_ECLIPSE,
    SOUL_ASCENSION
}
