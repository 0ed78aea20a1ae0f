package com.mivinor.findmesalvation.common;

public enum ProfileScope {
    WORLD,
    GLOBAL
}
