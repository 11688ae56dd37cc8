// Stand-in for the back end's search server Spring configuration.
package com.torneno.common.persistence.search;

import com.appian.dl.repo.Schema;
import com.appian.dl.repo.cdt.CdtRepo;
import com.appian.dl.repo.es.client.ClientManager;
import com.torneno.suiteapi.type.Datatype;

import java.util.function.Supplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianSearchSpringConfig {

    @Bean
    ClientManager clientManager() {
        return new ClientManager();
    }

    @Bean
    SearchServerClientConfiguration searchServerClientConfiguration() {
        return new SearchServerClientConfiguration();
    }

    /**
     * One replica on every node but the one holding the primary.
     */
    public static int calculateNumberOfReplicas(SearchServerClientConfiguration configuration) {
        return Math.max(0, configuration.getNumberOfNodes() - 1);
    }

    /**
     * @return a supplier that hands out the repo bound to the schema
     */
    public static Supplier<CdtRepo> getRobustMasterNotDiscoveredCdtRepoSupplier(CdtRepo repo, Schema<Datatype> schema) {
        return () -> repo.withSchema(schema);
    }
}
