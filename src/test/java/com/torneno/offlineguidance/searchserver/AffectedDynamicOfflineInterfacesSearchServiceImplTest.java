/*
 * Tests the search service for affected dynamic offline interface entries from start to finish. It
 * builds the service by calling the Spring config's bean methods directly, so no Spring context
 * starts. It upserts three entries and checks lookups by precedent typed uuid and by dependent
 * interface uuid. It then checks that an upsert with the same uuid and type replaces the stored
 * entry, that deletion works by typed uuid and by entry, and that wiping all data empties the
 * store. Every step runs in one method because each assertion relies on the records the earlier
 * calls left behind.
 */
package com.torneno.offlineguidance.searchserver;

import com.appian.dl.repo.es.client.ClientManager;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.torneno.common.persistence.search.SearchServerClientConfiguration;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AffectedDynamicOfflineInterfacesSearchServiceImplTest {

    /**
     * Puts the bottom-level and any-level interface uuids into new HashSet copies, in that order,
     * so the test data can be written as short immutable literals.
     */
    private static AffectedDynamicOfflineInterfaces entry(String uuid, IaType type, ImmutableSet<String> bottom, ImmutableSet<String> any) {
        return new AffectedDynamicOfflineInterfaces(uuid, type, Sets.newHashSet(bottom), Sets.newHashSet(any));
    }

    @Test
    public void entriesAreFoundReplacedAndDeleted() {
        DynamicOfflineInterfaceSearchServiceSpringConfig config = new DynamicOfflineInterfaceSearchServiceSpringConfig();
        // The repo gets a new ClientManager and a no-argument client configuration, and it reaches
        // the service only through the supplier factory method.
        AffectedDynamicOfflineInterfacesSearchService service = config.affectedDynamicOfflineInterfacesSearchService(
                config.affectedDynamicOfflineInterfacesCdtRepoSupplier(
                        config.affectedDynamicOfflineInterfacesCdtRepo(new ClientManager(), new SearchServerClientConfiguration())));
        // R1 depends on IF at both levels, R2 depends on IF and PAGE only in its second set, and
        // CARD is an interface that depends on PAGE.
        AffectedDynamicOfflineInterfaces r1 = entry("R1", IaType.FREEFORM_RULE, ImmutableSet.of("IF"), ImmutableSet.of("IF"));
        AffectedDynamicOfflineInterfaces r2 = entry("R2", IaType.FREEFORM_RULE, ImmutableSet.of(), ImmutableSet.of("IF", "PAGE"));
        AffectedDynamicOfflineInterfaces card = entry("CARD", IaType.INTERFACE, ImmutableSet.of(), ImmutableSet.of("PAGE"));
        service.upsertAffectedDynamicOfflineInterfaces(ImmutableSet.of(r1, r2, card));

        assertEquals(ImmutableSet.of(r1), service.getEntriesGivenPrecedentTypedUuids(ImmutableSet.of(new TypedUuid(IaType.FREEFORM_RULE, "R1"))));
        // The uuid R1 matches nothing when paired with the INTERFACE type, so lookups compare the
        // type and the uuid together.
        assertEquals(ImmutableSet.of(), service.getEntriesGivenPrecedentTypedUuids(ImmutableSet.of(new TypedUuid(IaType.INTERFACE, "R1"))));
        // R2 is expected even though its bottom set is empty, so this lookup matches against the
        // second set; CARD is absent because its set holds only PAGE.
        assertEquals(ImmutableSet.of(r1, r2), service.getEntriesGivenDependentOfflineInterfaceUuids(ImmutableSet.of("IF")));

        AffectedDynamicOfflineInterfaces changedR1 = entry("R1", IaType.FREEFORM_RULE, ImmutableSet.of(), ImmutableSet.of("PAGE"));
        service.upsertAffectedDynamicOfflineInterfaces(ImmutableSet.of(changedR1));
        // The count stays at 3 after upserting changedR1, so the upsert replaced R1 rather than
        // adding a fourth record.
        assertEquals(3, service.count());
        // PAGE now appears in all three second sets, including the replaced R1.
        assertEquals(ImmutableSet.of(changedR1, r2, card), service.getEntriesGivenDependentOfflineInterfaceUuids(ImmutableSet.of("PAGE")));

        service.deleteAffectedDynamicOfflineInterfacesByTypedUuids(ImmutableSet.of(new TypedUuid(IaType.FREEFORM_RULE, "R2")));
        assertEquals(ImmutableSet.of(changedR1, card), service.getEntriesGivenDependentOfflineInterfaceUuids(ImmutableSet.of("PAGE")));
        // Deletes by whole entry, whereas the previous call deleted by typed uuid.
        service.deleteAffectedDynamicOfflineInterfaces(ImmutableSet.of(card));
        assertEquals(ImmutableSet.of(changedR1), service.getEntriesGivenDependentOfflineInterfaceUuids(ImmutableSet.of("PAGE")));
        assertEquals(1, service.count());

        // With only changedR1 left, deleteData has to bring the count from 1 to 0.
        service.deleteData();
        assertEquals(0, service.count());
    }
}
