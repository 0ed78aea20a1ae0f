/*
 * Enumerates the five swim control styles, including an AUTO choice.
 */
package com.mivinor.findmesalvation.common;

public enum SwimControlStyle {AUTO, RESPONSIVE, MOMENTUM, HEAVY, SERPENTINE}
