// Stand-in for the back end's design guidance Spring configuration.
package com.torneno.object.designguidance;

import com.torneno.content.ContentData;
import com.torneno.designguidance.environment.AffectedEnvironmentCalculator;
import com.torneno.host.DesignObjectStore;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DesignGuidanceDependentCalculationSpringConfig {

    /**
     * The consumer runs the AffectedEnvironmentCalculator beans that exist when it is called.
     */
    @Bean
    DesignGuidancePersisterConsumer designGuidancePersisterConsumer(DesignObjectStore designObjectStore,
                                                                    ObjectProvider<AffectedEnvironmentCalculator<ContentData>> calculators) {
        return new DesignGuidancePersisterConsumer(designObjectStore, calculators);
    }
}
