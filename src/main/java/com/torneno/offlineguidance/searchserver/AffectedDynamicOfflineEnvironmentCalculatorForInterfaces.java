/*
 * Decides which dynamic offline design-guidance environments an interface falls into, using both
 * its own offline flag and the search service's entries that list it as a precedent. After the
 * same toggle and offline-setting guard as the expression-rule calculator, it looks up the
 * interface's INTERFACE typed UUID. It picks DYNAMIC_OFFLINE_BASE_INTERFACE or DYNAMIC_OFFLINE as
 * the base environment. It then adds either the re-evaluation scope or the
 * no-bottom-level-reference marker.
 */
package com.torneno.offlineguidance.searchserver;

import com.torneno.content.ContentData;
import com.torneno.designguidance.DesignGuidanceEnvironment;
import com.torneno.designguidance.environment.AffectedEnvironmentCalculator;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.rules.interfaces.Interface;
import com.torneno.suite.cfg.MobileConfiguration;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import static com.torneno.offlineguidance.utils.DynamicOfflineGuidanceFeatureTogglesSpringConfig.UNSUPPORTED_OFFLINE_FUNCTION_GUIDANCE_TOGGLE_KEY;

public class AffectedDynamicOfflineEnvironmentCalculatorForInterfaces implements AffectedEnvironmentCalculator<ContentData> {
    private final AffectedDynamicOfflineInterfacesSearchService affectedDynamicOfflineInterfacesSearchService;
    private final MobileConfiguration mobileConfiguration;
    private final FeatureToggleClient featureToggleClient;

    public AffectedDynamicOfflineEnvironmentCalculatorForInterfaces(AffectedDynamicOfflineInterfacesSearchService
                                                                        affectedDynamicOfflineInterfacesSearchService,  MobileConfiguration mobileConfiguration,
                                                                    FeatureToggleClient featureToggleClient) {
      this.affectedDynamicOfflineInterfacesSearchService = affectedDynamicOfflineInterfacesSearchService;
      this.mobileConfiguration = mobileConfiguration;
      this.featureToggleClient = featureToggleClient;
    }
    @Override
    public Set<DesignGuidanceEnvironment> getAffectedEnvironments(ContentData contentData) {
        // A disabled toggle, offline turned off, or missing content returns an empty mutable set.
        if(!featureToggleClient.isFeatureEnabled(UNSUPPORTED_OFFLINE_FUNCTION_GUIDANCE_TOGGLE_KEY) ||
            !mobileConfiguration.isMobileOfflineEnabled() || contentData == null || contentData.getContent() == null) {
          return EnumSet.noneOf(DesignGuidanceEnvironment.class);
        }

        // Content of any other type makes this cast throw ClassCastException.
        Interface interfaceToCalculateFor = (Interface) contentData.getContent();
        if (interfaceToCalculateFor.getUuid() == null) {
          return EnumSet.noneOf(DesignGuidanceEnvironment.class);
        }

        // The key uses IaType.INTERFACE so the lookup finds entries where this interface is a
        // precedent.
        TypedUuid interfaceTypedUuid = new TypedUuid(IaType.INTERFACE, interfaceToCalculateFor.getUuid());
        Set<AffectedDynamicOfflineInterfaces> interfaceToDynamicOfflineInterfaces = affectedDynamicOfflineInterfacesSearchService
            .getEntriesGivenPrecedentTypedUuids(Collections.singleton(interfaceTypedUuid));

        // An interface is unaffected only if nothing references it and it is not offline-enabled
        // itself; an offline-enabled interface with no entries still continues.
        if (interfaceToDynamicOfflineInterfaces.isEmpty() && !interfaceToCalculateFor.getOfflineEnabled()) {
          return EnumSet.noneOf(DesignGuidanceEnvironment.class);
        }

        // Offline-enabled interfaces are marked as a base interface, others only as
        // DYNAMIC_OFFLINE; EnumSet.of gives a mutable set for the additions below.
        Set<DesignGuidanceEnvironment> affectedEnvironments =
            interfaceToCalculateFor.getOfflineEnabled() ? EnumSet.of(DesignGuidanceEnvironment.DYNAMIC_OFFLINE_BASE_INTERFACE)
                : EnumSet.of(DesignGuidanceEnvironment.DYNAMIC_OFFLINE);
        boolean isInterfaceReachableFromInterfacesWithOfflineFunctions =
            interfaceToDynamicOfflineInterfaces.stream()
                .anyMatch(affectedDynamicOfflineInterfaces ->
                    !affectedDynamicOfflineInterfaces.getAffectedDynamicOfflineInterfaceUuidsAtBottomLevel().isEmpty());

        // At most one extra environment is added: the scope flag wins, and the no-bottom-level
        // marker applies only to offline-enabled interfaces. For example, an offline-enabled
        // interface with no entries ends as {DYNAMIC_OFFLINE_BASE_INTERFACE,
        // DYNAMIC_OFFLINE_BASE_INTERFACE_NO_BOTTOM_LEVEL_REFERENCE}.
        if (isInterfaceReachableFromInterfacesWithOfflineFunctions) {
          affectedEnvironments.add(DesignGuidanceEnvironment.DYNAMIC_OFFLINE_REEVALUATION_SCOPE);
        } else if(interfaceToCalculateFor.getOfflineEnabled()) {
          affectedEnvironments.add(DesignGuidanceEnvironment.DYNAMIC_OFFLINE_BASE_INTERFACE_NO_BOTTOM_LEVEL_REFERENCE);
        }
        return affectedEnvironments;
    }

  /**
   * Matches the cast and the lookup key type used in getAffectedEnvironments.
   */
  public IaType getTypeToCalculateFor() {
    return IaType.INTERFACE;
  }
}
