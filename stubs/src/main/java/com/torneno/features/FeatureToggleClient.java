// Stand-in for the back end's feature toggle service.
package com.torneno.features;

import com.torneno.features.internal.FeatureToggleDefinition;

/**
 * Answers from the toggle definitions' defaults, unless a system property of the toggle's key is
 * set. A toggle that nothing defines is off.
 */
public class FeatureToggleClient {
    private final Iterable<FeatureToggleDefinition> definitions;

    public FeatureToggleClient(Iterable<FeatureToggleDefinition> definitions) {
        this.definitions = definitions;
    }

    public boolean isFeatureEnabled(String key) {
        for (FeatureToggleDefinition definition : definitions) {
            if (definition.getKey().equals(key)) {
                String setting = System.getProperty(key);
                return setting == null ? definition.getDefaultValue() : Boolean.parseBoolean(setting);
            }
        }
        return false;
    }
}
