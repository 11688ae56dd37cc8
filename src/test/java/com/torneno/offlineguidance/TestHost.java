package com.torneno.offlineguidance;

import com.torneno.designguidance.DesignGuidanceEnvironment;
import com.torneno.host.OfflineGuidanceHost;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.object.designguidance.DesignGuidancePersisterConsumer;
import com.torneno.offlineguidance.searchserver.AffectedDynamicOfflineInterfacesSearchService;
import com.torneno.offlineguidance.utils.DynamicOfflineGuidanceFeatureTogglesSpringConfig;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * The example host's context, driven by its commands, for the tests.
 */
public final class TestHost implements AutoCloseable {
    public static final String TOGGLE = DynamicOfflineGuidanceFeatureTogglesSpringConfig.UNSUPPORTED_OFFLINE_FUNCTION_GUIDANCE_TOGGLE_KEY;

    /** Offline IF declares a local from R1 and calls R2 at its bottom level; R2 calls R3. */
    public static final String[] INDEX_ON_SAVE = {
            "rule R1 1",
            "rule R2 rule!R3()",
            "rule R3 2",
            "interface IF offline a!localVariables(local!x: rule!R1(), rule!R2())",
            "loop"};

    private final OfflineGuidanceHost host = new OfflineGuidanceHost(new PrintStream(OutputStream.nullOutputStream()));

    public TestHost run(String... lines) {
        for (String line : lines) {
            host.run(line);
        }
        return this;
    }

    public <T> T bean(Class<T> type) {
        return host.getContext().getBean(type);
    }

    /**
     * @return the object's index entry as "bottom=[...] any=[...]", or "none"
     */
    public String entry(IaType type, String uuid) {
        return bean(AffectedDynamicOfflineInterfacesSearchService.class)
                .getEntriesGivenPrecedentTypedUuids(Collections.singleton(new TypedUuid(type, uuid))).stream()
                .map(entry -> "bottom=" + new TreeSet<>(entry.getAffectedDynamicOfflineInterfaceUuidsAtBottomLevel())
                        + " any=" + new TreeSet<>(entry.getAffectedDynamicOfflineInterfaceUuidsAtAnyLevel()))
                .findFirst().orElse("none");
    }

    public long count() {
        return bean(AffectedDynamicOfflineInterfacesSearchService.class).count();
    }

    /**
     * @return the environments that design guidance last recorded for the object, or null
     */
    public Set<DesignGuidanceEnvironment> environments(IaType type, String uuid) {
        return bean(DesignGuidancePersisterConsumer.class).getEnvironments().get(new TypedUuid(type, uuid));
    }

    /**
     * Runs the action with the system property set, then clears it.
     */
    public static void withSetting(String key, String value, ThrowingRunnable action) throws Exception {
        System.setProperty(key, value);
        try {
            action.run();
        } finally {
            System.clearProperty(key);
        }
    }

    @Override
    public void close() {
        host.close();
    }

    public interface ThrowingRunnable {
        void run() throws Exception;
    }
}
