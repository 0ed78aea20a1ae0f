/*
 * Declares resolving a policy for an entity type and mod ids, plus a revision number.
 */
package com.mivinor.findmesalvation.api.policy;

import java.util.Set;

public interface PolicyRepository {
    ResolvedCreaturePolicy resolve(String entityType, Set<String> modIds);
    long revision();
}
