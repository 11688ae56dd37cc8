// Stand-in for the back end's content service, over the host's saved design objects.
package com.torneno.suiteapi.content;

import com.torneno.host.DesignObjectStore;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.security.authz.SystemContent;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Every saved design object lies in the rules root folder and keeps only its current version.
 */
public class ContentService {
    /** The content subtype of interfaces. */
    private static final int INTERFACE_SUBTYPE = 6;
    /** The content subtype of expression rules. */
    private static final int FREEFORM_RULE_SUBTYPE = 1;

    private final DesignObjectStore store;

    public ContentService(DesignObjectStore store) {
        this.store = store;
    }

    /**
     * @return the object as an {@link com.torneno.rules.interfaces.Interface} or a
     * {@link com.torneno.suiteapi.rules.FreeformRule}
     */
    public Object getVersion(String uuid, Integer version) throws InvalidContentException, InvalidVersionException, PrivilegeException {
        DesignObjectStore.SavedObject object = store.get(uuid);
        if (object == null) {
            throw new InvalidContentException("No content with uuid " + uuid);
        }
        if (!ContentConstants.VERSION_CURRENT.equals(version)) {
            throw new InvalidVersionException("Only the current version of " + uuid + " is kept");
        }
        return object.toContent();
    }

    /**
     * @return the page, from startIndex, of the folder's content that has the filter's subtype and
     * attribute values, ordered by content id
     */
    public ResultPage getViewablePaging(Long folderId, ContentFilter filter, int startIndex, int batchSize,
                                        Integer sortColumn, Integer sortOrder) throws InvalidContentException, InvalidTypeMaskException {
        if (!SystemContent.RULES_ROOT_FOLDER.getContentId().equals(folderId)) {
            throw new InvalidContentException("No folder with id " + folderId);
        }
        Integer subtype = filter.getSubtype();
        if (subtype != null && subtype != INTERFACE_SUBTYPE && subtype != FREEFORM_RULE_SUBTYPE) {
            throw new InvalidTypeMaskException("Unknown content subtype " + subtype);
        }
        List<DesignObjectStore.SavedObject> matching = store.getAll().stream()
                .filter(object -> subtype == null || subtype == getSubtype(object))
                .filter(object -> Arrays.stream(filter.getAttribute())
                        .allMatch(attribute -> Objects.equals(getAttribute(object, attribute.getKey()), attribute.getValue())))
                .collect(Collectors.toList());
        if (!Constants.SORT_ORDER_ASCENDING.equals(sortOrder)) {
            Collections.reverse(matching);
        }
        return new ResultPage(matching.stream()
                .skip(startIndex)
                .limit(batchSize)
                .map(DesignObjectStore.SavedObject::toContent)
                .toArray());
    }

    private static int getSubtype(DesignObjectStore.SavedObject object) {
        return object.getType() == IaType.INTERFACE ? INTERFACE_SUBTYPE : FREEFORM_RULE_SUBTYPE;
    }

    private static Object getAttribute(DesignObjectStore.SavedObject object, String key) {
        return object.getType() == IaType.INTERFACE && "offlineEnabled".equals(key) ? object.isOfflineEnabled() : null;
    }
}
