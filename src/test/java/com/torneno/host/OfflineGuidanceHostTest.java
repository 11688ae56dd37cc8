/*
 * Builds the example host from text commands: two rules, an offline interface that passes both to
 * a!textField arguments, and one replication loop. It then checks the index size and the
 * environments that design guidance records for the interface.
 */
package com.torneno.host;

import com.torneno.designguidance.DesignGuidanceEnvironment;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.offlineguidance.TestHost;

import java.util.EnumSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OfflineGuidanceHostTest {

    @Test
    public void anOfflineInterfaceAndTheRulesItCallsAreIndexedAndPlacedAfterALoop() {
        try (TestHost host = new TestHost().run("rule R1 1", "rule R2 2", "interface IF offline a!textField(label: rule!R1(), value: rule!R2())", "loop")) {
            // Three entries: one for each rule and one for the interface itself.
            assertEquals(3, host.count());
            // Neither rule is the interface's bottom-level result, so the
            // no-bottom-level-reference environment joins the base one.
            assertEquals(EnumSet.of(DesignGuidanceEnvironment.DYNAMIC_OFFLINE_BASE_INTERFACE,
                    DesignGuidanceEnvironment.DYNAMIC_OFFLINE_BASE_INTERFACE_NO_BOTTOM_LEVEL_REFERENCE), host.environments(IaType.INTERFACE, "IF"));
        }
    }
}
