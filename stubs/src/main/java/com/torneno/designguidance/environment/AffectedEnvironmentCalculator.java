// Stand-in for the back end's design guidance environment calculator.
package com.torneno.designguidance.environment;

import com.torneno.designguidance.DesignGuidanceEnvironment;
import com.torneno.ix.analysis.index.IaType;

import java.util.Set;

public interface AffectedEnvironmentCalculator<T> {
    Set<DesignGuidanceEnvironment> getAffectedEnvironments(T content);

    /**
     * @return the type of the objects that this calculator places
     */
    IaType getTypeToCalculateFor();
}
