/*
 * Tests how getBottomLevelAndAllRuleAndInterfacePrecedents splits the precedents of interface IF
 * into two sets. Each test stores the same fixed rules: R1 calls R3, R2 calls R4, R4 calls R2
 * back, and R3 is a literal. The returned list holds the bottom-level rule precedents at index 0
 * and every rule and interface precedent at index 1. The tests expect calls in the declarations of
 * a top-level a!localVariables to be left out of the bottom level, a nested a!localVariables to
 * count fully, and an expression that fails to parse to give two empty sets.
 */
package com.torneno.offlineguidance.utils;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.host.DesignObjectStore;
import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AffectedOfflineInterfaceUtilsTest {
    /**
     * JUnit 4 creates a new test instance for each test method, so each test starts with an empty
     * store.
     */
    private final DesignObjectStore store = new DesignObjectStore();

    private List<Set<TypedUuid>> precedentsOfInterface(String expression) {
        store.saveRule("R1", "rule!R3()");
        store.saveRule("R2", "rule!R4()");
        store.saveRule("R3", "1");
        store.saveRule("R4", "rule!R2()");
        store.saveInterface("IF", true, expression);
        // IF is the interface just saved, so the result reflects only the expression passed in.
        return AffectedOfflineInterfaceUtils.getBottomLevelAndAllRuleAndInterfacePrecedents("IF",
                new DesignObjectSearchService(store), new RuleRepository(store));
    }

    /**
     * Tags every uuid as FREEFORM_RULE, so the expected sets compare type and uuid together.
     */
    private static Set<TypedUuid> rules(String... uuids) {
        return Arrays.stream(uuids).map(uuid -> new TypedUuid(IaType.FREEFORM_RULE, uuid)).collect(Collectors.toSet());
    }

    @Test
    public void bottomLevelLeavesOutTopLevelDeclarationsAndAllFollowsEveryCall() {
        // R1 sits in a top-level declaration, so R1 and R3 stay out of the bottom level; R2 in the
        // body brings in R4, whose call back to R2 adds nothing new.
        List<Set<TypedUuid>> precedents = precedentsOfInterface("a!localVariables(local!x: rule!R1(), a!textField(value: rule!R2()))");

        assertEquals(rules("R2", "R4"), precedents.get(0));
        Set<TypedUuid> all = rules("R1", "R2", "R3", "R4");
        // The all-level set also holds the interface itself, under the INTERFACE type.
        all.add(new TypedUuid(IaType.INTERFACE, "IF"));
        assertEquals(all, precedents.get(1));
    }

    @Test
    public void withoutATopLevelLocalVariablesEveryCallIsAtBottomLevel() {
        // Here a!localVariables is nested inside a!formLayout, so its declaration of R1, and R1's
        // callee R3, count as bottom level.
        List<Set<TypedUuid>> precedents = precedentsOfInterface("a!formLayout(contents: a!localVariables(local!x: rule!R1(), 2))");

        assertEquals(rules("R1", "R3"), precedents.get(0));
    }

    @Test
    public void anExpressionThatDoesNotParseHasNoPrecedents() {
        // The call is cut off, so parsing fails and even the interface itself is missing from the
        // second set.
        assertEquals(ImmutableList.of(ImmutableSet.of(), ImmutableSet.of()), precedentsOfInterface("a!localVariables(local!x: rule!R1("));
    }
}
