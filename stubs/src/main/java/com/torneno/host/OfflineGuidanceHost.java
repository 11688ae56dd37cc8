// The example host: does the back end's part for the module, driven by a command file.
package com.torneno.host;

import com.appian.kafka.KafkaTopicManager;
import com.torneno.designguidance.DesignGuidanceEnvironment;
import com.torneno.ix.analysis.IaReplicator;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.object.designguidance.DesignGuidancePersisterConsumer;
import com.torneno.offlineguidance.messaging.AffectedDynamicOfflineInterfaceBulkLoadSpringConfig;
import com.torneno.offlineguidance.messaging.AffectedDynamicOfflineInterfaceCalculationSpringConfig;
import com.torneno.offlineguidance.searchserver.AffectedDynamicOfflineInterfaces;
import com.torneno.offlineguidance.searchserver.AffectedDynamicOfflineInterfacesSearchService;
import com.torneno.offlineguidance.searchserver.DynamicOfflineInterfaceSearchServiceSpringConfig;
import com.torneno.offlineguidance.utils.DynamicOfflineGuidanceFeatureTogglesSpringConfig;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Builds one Spring context from the module's four configurations and the host's, then runs
 * commands, one a line:
 * <pre>
 * interface NAME offline|online EXPRESSION   save an interface
 * rule NAME EXPRESSION                        save an expression rule
 * delete NAME                                 delete a saved object
 * loop                                        run an Impact Analysis replication loop
 * bulkload                                    run an Impact Analysis replication loop that bulk loads
 * sync NAME                                   replicate an upsert of a saved object at once
 * metrics                                     print the module's Prometheus samples
 * </pre>
 * After loop, bulkload and sync it delivers the Kafka topics until idle, then prints the index
 * and the guidance.
 */
public final class OfflineGuidanceHost implements AutoCloseable {
    private final AnnotationConfigApplicationContext context;
    private final PrintStream out;

    public OfflineGuidanceHost(PrintStream out) {
        this.context = new AnnotationConfigApplicationContext(
                AffectedDynamicOfflineInterfaceCalculationSpringConfig.class,
                AffectedDynamicOfflineInterfaceBulkLoadSpringConfig.class,
                DynamicOfflineInterfaceSearchServiceSpringConfig.class,
                DynamicOfflineGuidanceFeatureTogglesSpringConfig.class,
                HostSpringConfig.class);
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: OfflineGuidanceHost COMMAND_FILE");
            System.exit(2);
        }
        List<String> lines = Files.readAllLines(Paths.get(args[0]));
        try (OfflineGuidanceHost host = new OfflineGuidanceHost(System.out)) {
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                try {
                    host.run(line);
                } catch (IllegalArgumentException e) {
                    System.out.println("line " + (i + 1) + " skipped: " + e.getMessage());
                }
            }
        }
    }

    public AnnotationConfigApplicationContext getContext() {
        return context;
    }

    /**
     * Runs one command.
     *
     * @throws IllegalArgumentException when the line is not a command
     */
    public void run(String line) {
        out.println("> " + line);
        String command = line.split("\\s+", 2)[0];
        String[] words = line.split("\\s+", command.equals("rule") ? 3 : 4);
        DesignObjectStore store = context.getBean(DesignObjectStore.class);
        IaReplicator iaReplicator = context.getBean(IaReplicator.class);
        switch (command + "/" + words.length) {
            case "interface/4":
                if (!words[2].equals("offline") && !words[2].equals("online")) {
                    throw new IllegalArgumentException("expected offline or online, not " + words[2]);
                }
                store.saveInterface(words[1], words[2].equals("offline"), words[3]);
                return;
            case "rule/3":
                store.saveRule(words[1], words[2]);
                return;
            case "delete/2":
                if (!store.delete(words[1])) {
                    throw new IllegalArgumentException("no object named " + words[1]);
                }
                return;
            case "loop/1":
                iaReplicator.runReplicationLoop();
                break;
            case "bulkload/1":
                iaReplicator.runBulkLoad();
                break;
            case "sync/2":
                DesignObjectStore.SavedObject object = store.get(words[1]);
                if (object == null) {
                    throw new IllegalArgumentException("no object named " + words[1]);
                }
                iaReplicator.replicateSynchronously(object.getTypedUuid());
                break;
            case "metrics/1":
                printMetrics();
                return;
            default:
                throw new IllegalArgumentException("not a command");
        }
        context.getBean(KafkaTopicManager.class).deliverUntilIdle();
        printIndex(store.getEverSaved());
        printGuidance();
    }

    private void printIndex(Set<TypedUuid> everSaved) {
        AffectedDynamicOfflineInterfacesSearchService searchService = context.getBean(AffectedDynamicOfflineInterfacesSearchService.class);
        out.println("index, " + searchService.count() + " entries:");
        searchService.getEntriesGivenPrecedentTypedUuids(everSaved).stream()
                .sorted(Comparator.comparing(AffectedDynamicOfflineInterfaces::getDesignObjectCompositeId))
                .forEach(entry -> out.println("  " + entry.getDesignObjectUuid() + " " + entry.getDesignObjectIaType()
                        + " bottom=" + new TreeSet<>(entry.getAffectedDynamicOfflineInterfaceUuidsAtBottomLevel())
                        + " any=" + new TreeSet<>(entry.getAffectedDynamicOfflineInterfaceUuidsAtAnyLevel())));
    }

    private void printGuidance() {
        Map<TypedUuid, Set<DesignGuidanceEnvironment>> environments = context.getBean(DesignGuidancePersisterConsumer.class).getEnvironments();
        out.println("guidance:");
        environments.keySet().stream()
                .sorted(Comparator.comparing(TypedUuid::toString))
                .forEach(typedUuid -> out.println("  " + typedUuid.getUuid() + " " + typedUuid.getType() + " " + environments.get(typedUuid)));
    }

    private void printMetrics() {
        for (Collector.MetricFamilySamples family : Collections.list(CollectorRegistry.defaultRegistry.metricFamilySamples())) {
            for (Collector.MetricFamilySamples.Sample sample : family.samples) {
                String labels = "";
                for (int i = 0; i < sample.labelNames.size(); i++) {
                    labels += (i == 0 ? "{" : ",") + sample.labelNames.get(i) + "=\"" + sample.labelValues.get(i) + "\"";
                }
                out.println("  " + sample.name + (labels.isEmpty() ? "" : labels + "}") + " " + sample.value);
            }
        }
    }

    @Override
    public void close() {
        context.close();
    }
}
