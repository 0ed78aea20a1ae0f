/*
 * Declares adding an integration adapter, reporting success, and listing the registered adapters.
 */
package com.mivinor.findmesalvation.api.integration;

import java.util.List;

public interface IntegrationRegistry {
    boolean register(SalvationIntegrationAdapter adapter);
    List<SalvationIntegrationAdapter> adapters();
}
