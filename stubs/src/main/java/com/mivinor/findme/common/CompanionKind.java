// Stand-in for the Find Me mod's com.mivinor.findme.common.CompanionKind, not the real one.
package com.mivinor.findme.common;

public enum CompanionKind { MOUNT, COMPANION }
