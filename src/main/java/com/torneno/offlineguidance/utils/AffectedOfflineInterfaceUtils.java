package com.torneno.offlineguidance.utils;

import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.ObjectPrecedents;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.offlineguidance.visitors.ReevaluationScopedInterfacePrecedentTreeContext;
import com.torneno.offlineguidance.visitors.ReevaluationScopedInterfacePrecedentTreeVisitor;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Stateless helpers that collect the interface and expression rule precedents of an interface,
 * using its parse tree and the IA precedent index.
 */
public final class AffectedOfflineInterfaceUtils {

    /**
     * Only these precedent types are followed during the IA traversal; precedents of any other
     * type are never expanded or returned.
     */
    public static final Set<IaType> SUPPORTED_PRECEDENT_TYPES = ImmutableSet.of(IaType.INTERFACE, IaType.FREEFORM_RULE);

    private static final Logger LOGGER = Logger.getLogger(AffectedOfflineInterfaceUtils.class);

    private AffectedOfflineInterfaceUtils() {
    }

    /**
     * Retrieves two sets from the interface with uuid interfaceUuid
     * The first set is the set of all Rule and Interface precedents that are
     * called outside the declarations of a top level localVariables call,
     * and all of their recursive precedents.
     *
     * The second set is all Rule and Interface precedents that are recursively called from the Interface itself.
     *
     * @param interfaceUuid         the Uuid of the interface to analyze
     * @param designObjectSearchService the integration with the IA Service
     * @param ruleRepository        the RuleRepository for a given site
     * @return the list of the two sets of typedUuids described above, or two empty sets when the
     * interface expression cannot be parsed.
     */
    public static List<Set<TypedUuid>> getBottomLevelAndAllRuleAndInterfacePrecedents(final String interfaceUuid, final DesignObjectSearchService designObjectSearchService, final RuleRepository ruleRepository) {
        // The span covers both IA searches and also closes when a ScriptException is caught and
        // empty sets are returned.
        try (final CloseableSpan span =  TracingHelper.createCloseableSpan("AffectedOfflineInterfaces_PrecedentIASearch")) {
            final Set<TypedUuid> precedentsCalledFromBottomLevel = getRuleAndInterfacePrecedentsCalledFromBottomLevel(interfaceUuid, designObjectSearchService, ruleRepository);
            // exclude the interface itself
            precedentsCalledFromBottomLevel.remove(new TypedUuid(IaType.INTERFACE, interfaceUuid));
            // This set keeps the interface itself, unlike the bottom-level set above.
            final Set<TypedUuid> allPrecedents = getRuleAndInterfacePrecedentsFromIA(interfaceUuid, designObjectSearchService);
            // Position matters: index 0 holds the bottom-level precedents and index 1 holds all
            // precedents.
            return Lists.newArrayList(precedentsCalledFromBottomLevel, allPrecedents);
        } catch (final ScriptException e) {
            LOGGER.error(String.format("Failed to get precedents for interface with uuid %s, returning list of empty sets", interfaceUuid), e);
            return Lists.newArrayList(Sets.newHashSet(), Sets.newHashSet());
        }
    }

    /**
     * Retrieves all the Rule and Interface precedents that are called outside the declarations of a top level
     * localVariables call, together with their recursive precedents from IA
     *
     * @param interfaceUuid             the Uuid of the interface to analyze
     * @param ruleRepository            the RuleRepository for a given site
     * @param designObjectSearchService the integration with the IA Service
     * @return the set of precedents that are defined at interface reevaluation level
     * @throws ScriptException thrown when the interface expression cannot be parsed
     */
    private static Set<TypedUuid> getRuleAndInterfacePrecedentsCalledFromBottomLevel(final String interfaceUuid, final DesignObjectSearchService designObjectSearchService, final RuleRepository ruleRepository) throws ScriptException {
        final Rule interfaceRule = ruleRepository.getRuleByUuid(interfaceUuid);
        final Parse parse = ParseFactory.create(interfaceRule.getRuleExpression());
        final Tree tree = parse.getParseTree();

        // The root context marks the tree as a top-level localVariables call only when the whole
        // expression is a localVariables call.
        final ReevaluationScopedInterfacePrecedentTreeVisitor reevaluationScopedInterfacePrecedentTreeVisitor = new ReevaluationScopedInterfacePrecedentTreeVisitor(
                ruleRepository::getRuleById,
                new ReevaluationScopedInterfacePrecedentTreeContext.Builder()
                        .tree(tree)
                        .isInsideTopLevelLocalVariablesCall()
                        .buildTopMostContext()
        );

        // Only direct calls written in this expression are collected here; their own precedents
        // come from IA below.
        final Set<TypedUuid> firstOrderBottomLevelPrecedents = tree.accept(reevaluationScopedInterfacePrecedentTreeVisitor);

        // The traversal also returns the seeds, and a precedent that calls back into the interface
        // brings it in, which is why the caller removes it.
        return getRuleAndInterfacePrecedentsFromIA(firstOrderBottomLevelPrecedents, designObjectSearchService);
    }

    /**
     * Retrieves all the Rule and Interface precedents from IA (i.e. Recursively calling Rule and Interface
     * Precedents stored to IA)
     *
     * @param interfaceUuid             the Uuid of the interface to analyze
     * @param designObjectSearchService  the integration with the IA Service
     * @return the set of recursive precedents, including the interface itself
     */
    private static Set<TypedUuid> getRuleAndInterfacePrecedentsFromIA(final String interfaceUuid, final DesignObjectSearchService designObjectSearchService) {
        final TypedUuid interfaceTypedUuid = new TypedUuid(IaType.INTERFACE, interfaceUuid);
        return getRuleAndInterfacePrecedentsFromIA(Sets.newHashSet(interfaceTypedUuid), designObjectSearchService);
    }

    /**
     * Breadth-first search over IA, with one IA query per level. The result includes the seeds; an
     * empty seed set returns an empty set with depth 0.
     */
    private static Set<TypedUuid> getRuleAndInterfacePrecedentsFromIA(final Set<TypedUuid> designObjectUuids, final DesignObjectSearchService designObjectSearchService) {
        final Set<TypedUuid> objectsAlreadyTraversed = new HashSet<>();
        Set<TypedUuid> objectsThatNeedTraversing = new HashSet<>(designObjectUuids);
        long depth = 0;
        while (!objectsThatNeedTraversing.isEmpty()) {
            depth++;
            final Map<TypedUuid, ObjectPrecedents> filteredPrecedentsMap = designObjectSearchService.getPrecedentsFiltered(objectsThatNeedTraversing, SUPPORTED_PRECEDENT_TYPES);
            // Marking the frontier as traversed before building the next one drops self-references
            // and cycles, so the loop always terminates.
            objectsAlreadyTraversed.addAll(objectsThatNeedTraversing);
            objectsThatNeedTraversing = filteredPrecedentsMap.entrySet().stream()
                    .flatMap(entry -> entry.getValue().getAllTypedUuids().stream())
                    .filter(typedUuid -> !objectsAlreadyTraversed.contains(typedUuid))
                    .collect(Collectors.toSet())
                    ;
        }
        TracingHelper.setTag("precedentsSearchDepth", depth);
        TracingHelper.setTag("numberOfPrecedentsFound", objectsAlreadyTraversed.size());
        return objectsAlreadyTraversed;
    }
}
