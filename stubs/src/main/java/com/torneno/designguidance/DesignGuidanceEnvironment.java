// Stand-in for the back end's design guidance environments.
package com.torneno.designguidance;

/**
 * The environments that design guidance places a design object in.
 */
public enum DesignGuidanceEnvironment {
    DYNAMIC_OFFLINE,
    DYNAMIC_OFFLINE_REEVALUATION_SCOPE,
    DYNAMIC_OFFLINE_BASE_INTERFACE,
    DYNAMIC_OFFLINE_BASE_INTERFACE_NO_BOTTOM_LEVEL_REFERENCE
}
