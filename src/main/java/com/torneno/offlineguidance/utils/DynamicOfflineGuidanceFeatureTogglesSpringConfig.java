/*
 * Registers a Spring bean defining the feature toggle whose key is the constant below, built with
 * true as its second constructor argument.
 */
package com.torneno.offlineguidance.utils;

import com.torneno.features.internal.FeatureToggleDefinition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DynamicOfflineGuidanceFeatureTogglesSpringConfig {
    public static final String UNSUPPORTED_OFFLINE_FUNCTION_GUIDANCE_TOGGLE_KEY = "ae.portals-foundations.unsupported-offline-function";

    @Bean
    public FeatureToggleDefinition unsupportedOfflineFunctionGuidanceToggle() {
        return new FeatureToggleDefinition(UNSUPPORTED_OFFLINE_FUNCTION_GUIDANCE_TOGGLE_KEY, true);
    }
}
