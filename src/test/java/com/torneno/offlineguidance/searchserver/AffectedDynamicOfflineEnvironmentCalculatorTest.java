/*
 * Checks how design guidance environments are chosen for interfaces and expression rules once the
 * example host has indexed a small graph. It also checks how each calculator answers for uncalled,
 * null or switched-off cases. IF is offline: it reaches R1 and the online DECLARED through locals
 * and R2 at the bottom level, and R2 calls R3. TOP is offline and calls the offline SUB inside a
 * text field. Environments are read from what design guidance last recorded, and the calculators
 * are also called directly on ContentData.
 */
package com.torneno.offlineguidance.searchserver;

import com.torneno.content.ContentData;
import com.torneno.designguidance.DesignGuidanceEnvironment;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.offlineguidance.TestHost;
import com.torneno.rules.interfaces.Interface;
import com.torneno.suite.cfg.MobileConfiguration;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.rules.FreeformRule;

import java.util.EnumSet;

import org.junit.Test;

import static com.torneno.designguidance.DesignGuidanceEnvironment.DYNAMIC_OFFLINE;
import static com.torneno.designguidance.DesignGuidanceEnvironment.DYNAMIC_OFFLINE_BASE_INTERFACE;
import static com.torneno.designguidance.DesignGuidanceEnvironment.DYNAMIC_OFFLINE_BASE_INTERFACE_NO_BOTTOM_LEVEL_REFERENCE;
import static com.torneno.designguidance.DesignGuidanceEnvironment.DYNAMIC_OFFLINE_REEVALUATION_SCOPE;
import static org.junit.Assert.assertEquals;

public class AffectedDynamicOfflineEnvironmentCalculatorTest {
    /**
     * The empty result expected when nothing applies.
     */
    private static final EnumSet<DesignGuidanceEnvironment> NONE = EnumSet.noneOf(DesignGuidanceEnvironment.class);

    private static TestHost placed() {
        return new TestHost().run(
                "rule R1 1",
                "rule R2 rule!R3()",
                "rule R3 2",
                "interface DECLARED online 1",
                "interface SUB offline 1",
                "interface TOP offline a!textField(value: rule!SUB())",
                "interface IF offline a!localVariables(local!x: rule!R1(), local!y: rule!DECLARED(), rule!R2())",
                "loop");
    }

    @Test
    public void interfacesArePlacedByTheirFlagAndTheirCallers() throws Exception {
        try (TestHost host = placed()) {
            // IF is offline and has no caller. Its bottom-level result is R2, not another
            // interface, so it gets the no-bottom-level-reference environment.
            assertEquals(EnumSet.of(DYNAMIC_OFFLINE_BASE_INTERFACE, DYNAMIC_OFFLINE_BASE_INTERFACE_NO_BOTTOM_LEVEL_REFERENCE), host.environments(IaType.INTERFACE, "IF"));
            // SUB is offline and called by TOP, so it gets the reevaluation scope on top of the
            // base environment.
            assertEquals(EnumSet.of(DYNAMIC_OFFLINE_BASE_INTERFACE, DYNAMIC_OFFLINE_REEVALUATION_SCOPE), host.environments(IaType.INTERFACE, "SUB"));
            // DECLARED is online but used from an offline interface, so it is only dynamic
            // offline.
            assertEquals(EnumSet.of(DYNAMIC_OFFLINE), host.environments(IaType.INTERFACE, "DECLARED"));

            AffectedDynamicOfflineEnvironmentCalculatorForInterfaces calculator = host.bean(AffectedDynamicOfflineEnvironmentCalculatorForInterfaces.class);
            // An online interface that no offline interface calls gets nothing, and so does
            // ContentData wrapping null.
            assertEquals(NONE, calculator.getAffectedEnvironments(new ContentData(new Interface("LONE", false, ContentConstants.VERSION_CURRENT))));
            assertEquals(NONE, calculator.getAffectedEnvironments(new ContentData(null)));
            ContentData offlineInterface = new ContentData(new Interface("IF", true, ContentConstants.VERSION_CURRENT));
            // Switching off either the toggle or mobile offline empties even IF's result.
            TestHost.withSetting(TestHost.TOGGLE, "false", () -> assertEquals(NONE, calculator.getAffectedEnvironments(offlineInterface)));
            TestHost.withSetting(MobileConfiguration.MOBILE_OFFLINE_ENABLED_SETTING, "false",
                    () -> assertEquals(NONE, calculator.getAffectedEnvironments(offlineInterface)));
        }
    }

    @Test
    public void expressionRulesArePlacedByTheEntriesThatReachThem() {
        try (TestHost host = placed()) {
            // R2 is reached at IF's bottom level and gets the reevaluation scope, while R1 only
            // feeds a local and does not.
            assertEquals(EnumSet.of(DYNAMIC_OFFLINE, DYNAMIC_OFFLINE_REEVALUATION_SCOPE), host.environments(IaType.FREEFORM_RULE, "R2"));
            assertEquals(EnumSet.of(DYNAMIC_OFFLINE), host.environments(IaType.FREEFORM_RULE, "R1"));

            AffectedDynamicOfflineEnvironmentCalculatorForExpressionRules calculator = host.bean(AffectedDynamicOfflineEnvironmentCalculatorForExpressionRules.class);
            // A rule no entry mentions, null content and a rule built with null all give the empty
            // set.
            assertEquals(NONE, calculator.getAffectedEnvironments(new ContentData(new FreeformRule("UNCALLED"))));
            assertEquals(NONE, calculator.getAffectedEnvironments(new ContentData(null)));
            assertEquals(NONE, calculator.getAffectedEnvironments(new ContentData(new FreeformRule(null))));
        }
    }
}
