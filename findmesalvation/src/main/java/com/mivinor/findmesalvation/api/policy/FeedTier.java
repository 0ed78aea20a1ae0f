/*
 * Names the three feed tiers that key the per-tier taming chance maps.
 */
package com.mivinor.findmesalvation.api.policy;

public enum FeedTier {
    BASIC,
    IMPROVED,
    ADVANCED
}
