/*
 * Decides which dynamic offline design-guidance environments an expression rule falls into.
 * getAffectedEnvironments first checks the feature toggle and the mobile offline setting. It then
 * looks up the rule's FREEFORM_RULE typed UUID through the search service and returns
 * DYNAMIC_OFFLINE when any entry has the rule as a precedent. It adds
 * DYNAMIC_OFFLINE_REEVALUATION_SCOPE when some entry lists bottom-level interface UUIDs.
 * getTypeToCalculateFor reports FREEFORM_RULE as the type it handles.
 */
package com.torneno.offlineguidance.searchserver;

import com.torneno.content.ContentData;
import com.torneno.designguidance.DesignGuidanceEnvironment;
import com.torneno.designguidance.environment.AffectedEnvironmentCalculator;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.suite.cfg.MobileConfiguration;
import com.torneno.suiteapi.rules.FreeformRule;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import static com.torneno.offlineguidance.utils.DynamicOfflineGuidanceFeatureTogglesSpringConfig.UNSUPPORTED_OFFLINE_FUNCTION_GUIDANCE_TOGGLE_KEY;

public class AffectedDynamicOfflineEnvironmentCalculatorForExpressionRules implements AffectedEnvironmentCalculator<ContentData> {
  private final AffectedDynamicOfflineInterfacesSearchService affectedDynamicOfflineInterfacesSearchService;
  private final MobileConfiguration mobileConfiguration;
  private final FeatureToggleClient featureToggleClient;

  public AffectedDynamicOfflineEnvironmentCalculatorForExpressionRules(AffectedDynamicOfflineInterfacesSearchService
                                                                           affectedDynamicOfflineInterfacesSearchService,  MobileConfiguration mobileConfiguration,
                                                                       FeatureToggleClient featureToggleClient) {
    this.affectedDynamicOfflineInterfacesSearchService = affectedDynamicOfflineInterfacesSearchService;
    this.mobileConfiguration = mobileConfiguration;
    this.featureToggleClient = featureToggleClient;
  }

  @Override
  public Set<DesignGuidanceEnvironment> getAffectedEnvironments(ContentData contentData) {
    // The checks short-circuit in order, so the toggle and the offline setting are read before
    // contentData is touched; any failing check yields an empty EnumSet.
    if(!featureToggleClient.isFeatureEnabled(UNSUPPORTED_OFFLINE_FUNCTION_GUIDANCE_TOGGLE_KEY) ||
        !mobileConfiguration.isMobileOfflineEnabled() || contentData == null || contentData.getContent() == null) {
      return EnumSet.noneOf(DesignGuidanceEnvironment.class);
    }

    // Content that is not a FreeformRule throws ClassCastException here.
    FreeformRule freeformRule = (FreeformRule) contentData.getContent();
    // A rule without a UUID is treated as unaffected rather than searched.
    if (freeformRule.getUuid() == null) {
      return EnumSet.noneOf(DesignGuidanceEnvironment.class);
    }

    TypedUuid freeformRuleTypedUuid = new TypedUuid(IaType.FREEFORM_RULE, freeformRule.getUuid());
    // The search takes a set of precedents; a singleton asks only which entries depend on this one
    // rule.
    Set<AffectedDynamicOfflineInterfaces> interfaceToDynamicOfflineInterfaces = affectedDynamicOfflineInterfacesSearchService
        .getEntriesGivenPrecedentTypedUuids(Collections.singleton(freeformRuleTypedUuid));

    if (interfaceToDynamicOfflineInterfaces.isEmpty()) {
      return EnumSet.noneOf(DesignGuidanceEnvironment.class);
    }

    // EnumSet.of returns a mutable set, so the scope flag can be added below.
    Set<DesignGuidanceEnvironment> affectedEnvironments = EnumSet.of(DesignGuidanceEnvironment.DYNAMIC_OFFLINE);
    // True if any entry has a non-empty bottom-level list; for example, two entries with lists []
    // and [uuid] give true.
    boolean isExpressionRuleReachableFromInterfacesWithOfflineFunctions =
        interfaceToDynamicOfflineInterfaces.stream()
            .anyMatch(affectedDynamicOfflineInterfaces ->
                !affectedDynamicOfflineInterfaces.getAffectedDynamicOfflineInterfaceUuidsAtBottomLevel().isEmpty());
    if (isExpressionRuleReachableFromInterfacesWithOfflineFunctions) {
      affectedEnvironments.add(DesignGuidanceEnvironment.DYNAMIC_OFFLINE_REEVALUATION_SCOPE);
    }

    return affectedEnvironments;
  }

  /**
   * Matches the type cast in getAffectedEnvironments and the IaType used for the lookup key.
   */
  public IaType getTypeToCalculateFor() {
    return IaType.FREEFORM_RULE;
  }
}
