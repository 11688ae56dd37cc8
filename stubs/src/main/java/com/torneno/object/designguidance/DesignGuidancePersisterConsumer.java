// Stand-in for the back end's design guidance: it records each object's environments in memory.
package com.torneno.object.designguidance;

import com.torneno.content.ContentData;
import com.torneno.designguidance.DesignGuidanceEnvironment;
import com.torneno.designguidance.environment.AffectedEnvironmentCalculator;
import com.torneno.fullobjectdependency.calculator.AffectedObjectsResult;
import com.torneno.fullobjectdependency.calculator.UuidAndTypeQName;
import com.torneno.host.DesignObjectStore;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Places each affected object that still exists with the calculators of its type, and forgets
 * the ones that are gone.
 */
public class DesignGuidancePersisterConsumer {
    private final DesignObjectStore store;
    private final Iterable<AffectedEnvironmentCalculator<ContentData>> calculators;
    private final Map<TypedUuid, Set<DesignGuidanceEnvironment>> environments = new HashMap<>();

    public DesignGuidancePersisterConsumer(DesignObjectStore store, Iterable<AffectedEnvironmentCalculator<ContentData>> calculators) {
        this.store = store;
        this.calculators = calculators;
    }

    public synchronized void accept(AffectedObjectsResult affectedObjectsResult) {
        for (UuidAndTypeQName affectedObject : affectedObjectsResult.getAffectedObjects()) {
            for (IaType type : IaType.values()) {
                if (type.getQname().equals(affectedObject.getTypeQName())) {
                    recalculate(new TypedUuid(type, affectedObject.getUuid()));
                }
            }
        }
    }

    private void recalculate(TypedUuid typedUuid) {
        DesignObjectStore.SavedObject object = store.get(typedUuid.getUuid());
        if (object == null || object.getType() != typedUuid.getType()) {
            environments.remove(typedUuid);
            return;
        }
        Set<DesignGuidanceEnvironment> objectEnvironments = EnumSet.noneOf(DesignGuidanceEnvironment.class);
        for (AffectedEnvironmentCalculator<ContentData> calculator : calculators) {
            if (calculator.getTypeToCalculateFor() == typedUuid.getType()) {
                objectEnvironments.addAll(calculator.getAffectedEnvironments(new ContentData(object.toContent())));
            }
        }
        environments.put(typedUuid, objectEnvironments);
    }

    /**
     * @return the environments last recorded for each object
     */
    public synchronized Map<TypedUuid, Set<DesignGuidanceEnvironment>> getEnvironments() {
        return new HashMap<>(environments);
    }
}
