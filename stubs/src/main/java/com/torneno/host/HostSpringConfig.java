// Part of the example host: the beans that the back end gives the module's configurations.
package com.torneno.host;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.ix.analysis.IaPostPersistActionHandler;
import com.torneno.ix.analysis.IaReplicator;
import com.torneno.ix.analysis.IaReplicatorLoopListener;
import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.suite.cfg.MobileConfiguration;
import com.torneno.suiteapi.content.ContentService;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HostSpringConfig {
    /** The name of the one node that the example host runs. */
    static final String NODE_NAME = "example-host";

    @Bean
    DesignObjectStore designObjectStore() {
        return new DesignObjectStore();
    }

    @Bean
    LegacyServiceProvider legacyServiceProvider(DesignObjectStore designObjectStore) {
        return new LegacyServiceProvider(new ContentService(designObjectStore));
    }

    @Bean
    DesignObjectSearchService designObjectSearchService(DesignObjectStore designObjectStore) {
        return new DesignObjectSearchService(designObjectStore);
    }

    @Bean
    SpringSecurityContext springSecurityContext() {
        return new SpringSecurityContext();
    }

    @Bean
    MobileConfiguration mobileConfiguration() {
        return new MobileConfiguration();
    }

    @Bean
    IaReplicator iaReplicator(DesignObjectStore designObjectStore, ObjectProvider<IaPostPersistActionHandler> handlers,
                              ObjectProvider<IaReplicatorLoopListener> listeners) {
        return new IaReplicator(designObjectStore, handlers, listeners, NODE_NAME);
    }
}
