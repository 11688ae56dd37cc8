// Stand-in for the back end's feature toggle Spring configuration.
package com.torneno.features;

import com.torneno.features.internal.FeatureToggleDefinition;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EngFeatureTogglesSpringConfig {

    /**
     * The client reads the FeatureToggleDefinition beans at each question.
     */
    @Bean
    FeatureToggleClient featureToggleClient(ObjectProvider<FeatureToggleDefinition> definitions) {
        return new FeatureToggleClient(definitions);
    }
}
