/*
 * Enumerates three ritual outcomes: salvation, sacrifice or cancel.
 */
package com.mivinor.findmesalvation.common;

public enum RitualChoice {
    SALVATION,
    SACRIFICE,
    CANCEL
}
