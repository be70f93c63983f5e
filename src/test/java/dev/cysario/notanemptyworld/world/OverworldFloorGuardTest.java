/*
 * Calls OverworldFloorGuard.decide with ordered lists of mod id and flag pairs plus this mod's own
 * id, and checks the returned Decision: Register when no flagged mod remains once minecraft and
 * the mod itself are set aside, otherwise Skip naming the first flagged one in list order.
 */
package dev.cysario.notanemptyworld.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.cysario.notanemptyworld.world.OverworldFloorGuard.Decision;
import dev.cysario.notanemptyworld.world.OverworldFloorGuard.ModResourceLookup;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The floor guard's decision: the pack is skipped for the first other mod that ships the overworld dimension type. */
class OverworldFloorGuardTest {

    @Test
    void skipsForTheFirstOtherModShippingTheOverworldType() {
        assertEquals(new Decision.Register(), OverworldFloorGuard.decide(List.of(
                new ModResourceLookup("minecraft", true),
                new ModResourceLookup("notanemptyworld", true),
                new ModResourceLookup("neoforge", false)), "notanemptyworld"));
        // Both terra and deeper are flagged; Skip carries terra because it comes first, and the
        // unflagged sodium before it is passed over.
        assertEquals(new Decision.Skip("terra"), OverworldFloorGuard.decide(List.of(
                new ModResourceLookup("minecraft", true),
                new ModResourceLookup("sodium", false),
                new ModResourceLookup("terra", true),
                new ModResourceLookup("deeper", true)), "notanemptyworld"));
    }
}
