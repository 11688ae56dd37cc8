// Part of the example host: the back end's saved design objects, kept in memory.
package com.torneno.host;

import com.torneno.ix.analysis.IaPostPersistData;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.changelog.ChangeType;
import com.torneno.rules.interfaces.Interface;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.rules.FreeformRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interfaces and expression rules by name, which is also their uuid. Every save and delete is
 * recorded as a change for the next Impact Analysis replication loop.
 */
public class DesignObjectStore {
    private final Map<String, SavedObject> objects = new LinkedHashMap<>();
    private final Set<TypedUuid> everSaved = new LinkedHashSet<>();
    private final List<IaPostPersistData> changes = new ArrayList<>();
    private long lastContentId;

    public synchronized void saveInterface(String name, boolean offlineEnabled, String expression) {
        save(new SavedObject(IaType.INTERFACE, name, expression, offlineEnabled));
    }

    public synchronized void saveRule(String name, String expression) {
        save(new SavedObject(IaType.FREEFORM_RULE, name, expression, false));
    }

    private void save(SavedObject object) {
        SavedObject previous = objects.get(object.uuid);
        if (previous != null && previous.type != object.type) {
            record(ChangeType.delete, previous.getTypedUuid());
        }
        object.contentId = previous == null ? ++lastContentId : previous.contentId;
        objects.put(object.uuid, object);
        everSaved.add(object.getTypedUuid());
        record(ChangeType.upsert, object.getTypedUuid());
    }

    /**
     * @return false when no object has that name
     */
    public synchronized boolean delete(String name) {
        SavedObject removed = objects.remove(name);
        if (removed != null) {
            record(ChangeType.delete, removed.getTypedUuid());
        }
        return removed != null;
    }

    private void record(ChangeType changeType, TypedUuid typedUuid) {
        changes.add(new IaPostPersistData(IaPostPersistData.Mode.INCREMENTAL_UPDATE, changeType,
                Collections.singleton(typedUuid), System.getProperty("user.name"), System.currentTimeMillis()));
    }

    /**
     * @return the object with that name, or null
     */
    public synchronized SavedObject get(String name) {
        return objects.get(name);
    }

    /**
     * @return the saved objects, in the order of their content ids
     */
    public synchronized List<SavedObject> getAll() {
        List<SavedObject> all = new ArrayList<>(objects.values());
        all.sort((a, b) -> Long.compare(a.contentId, b.contentId));
        return all;
    }

    /**
     * @return every object saved since the start, deleted ones included
     */
    public synchronized Set<TypedUuid> getEverSaved() {
        return new LinkedHashSet<>(everSaved);
    }

    /**
     * @return the changes recorded since the last call, oldest first
     */
    public synchronized List<IaPostPersistData> takeChanges() {
        List<IaPostPersistData> taken = new ArrayList<>(changes);
        changes.clear();
        return taken;
    }

    /**
     * One saved interface or expression rule.
     */
    public static final class SavedObject {
        private final IaType type;
        private final String uuid;
        private final String expression;
        private final boolean offlineEnabled;
        private long contentId;

        private SavedObject(IaType type, String uuid, String expression, boolean offlineEnabled) {
            this.type = type;
            this.uuid = uuid;
            this.expression = expression;
            this.offlineEnabled = offlineEnabled;
        }

        public IaType getType() {
            return type;
        }

        public String getExpression() {
            return expression;
        }

        public boolean isOfflineEnabled() {
            return offlineEnabled;
        }

        public TypedUuid getTypedUuid() {
            return new TypedUuid(type, uuid);
        }

        /**
         * @return the object as the content service hands it out: an {@link Interface} or a
         * {@link FreeformRule}
         */
        public Object toContent() {
            return type == IaType.INTERFACE ? new Interface(uuid, offlineEnabled, ContentConstants.VERSION_CURRENT) : new FreeformRule(uuid);
        }
    }
}
