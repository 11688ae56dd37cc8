// Stand-in for the back end's Spring configuration of the rule repository.
package com.torneno.expr.server.environment;

import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.host.DesignObjectStore;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RuleRepositorySpringConfig {

    @Bean
    RuleRepository ruleRepository(DesignObjectStore designObjectStore) {
        return new RuleRepository(designObjectStore);
    }
}
