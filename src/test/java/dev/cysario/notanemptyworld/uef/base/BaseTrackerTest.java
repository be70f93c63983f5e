/*
 * Ordered tests that share one world and move the player far apart (origin, then 200, 400 and
 * 600), so each scenario's bed and home stay separate. sleepIn places a bed, uses it at night and
 * wakes after 40 ticks, which makes that bed the respawn bed; the /uef home output is then matched
 * for position, confidence and flags. Two tests restart the game to check that the home survives.
 */
package dev.cysario.notanemptyworld.uef.base;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cysario.notanemptyworld.GameHarness;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The respawn bed becomes home once base blocks are found near it; away, back, and kept across a restart. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BaseTrackerTest extends GameHarness {

    /**
     * The head is at (x,64,z) and the foot at z-1, facing south; using the head sleeps, and the
     * player stays in bed for 40 ticks before waking.
     */
    private static void sleepIn(int x, int z) {
        run("/time set 18000",
                "/setblock " + x + " 64 " + (z - 1) + " minecraft:red_bed[facing=south,part=foot]",
                "/setblock " + x + " 64 " + z + " minecraft:red_bed[facing=south,part=head]",
                "use " + x + " 64 " + z);
        ticks(40);
        run("wake");
    }

    @Test
    @Order(1)
    void bedWithBaseBlocksIsHomeAwayAndBackAcrossARestart() {
        // A chest and a furnace are placed near the bed at 0,64,6 so that the scan finds base
        // blocks.
        run("/setblock 3 64 5 minecraft:chest", "/setblock 3 64 7 minecraft:furnace");
        sleepIn(0, 6);
        // 220 ticks give the tracker time to scan and confirm the home.
        ticks(220);
        String home = run("/uef home");
        assertTrue(home.contains("Home: pos=[0, 64, 6] dim=minecraft:overworld conf=0.90 validated=true "
                + "confirmed=true inside=true timeAway=0 ticks"), home);

        run("/tp 100 64 100");
        ticks(200);
        String away = run("/uef home");
        // 200 ticks away at 20 ticks a second reads as 10 s.
        assertTrue(away.contains("inside=false timeAway=200 ticks (10 s)"), away);

        // home_returned is armed before the teleport back, so the return prints its trigger
        // message; 0,64,8 is two blocks from the bed.
        String back = run("/uef arm home_returned", "/tp 0 64 8") + ticks(40);
        assertTrue(back.contains("[chat] Trigger 'home_returned': "), "the return home fired its trigger: " + back);
        assertTrue(run("/uef home").contains("inside=true timeAway=0 ticks"));

        // After the restart, the same home and flags must still be reported.
        restart();
        ticks(20);
        String kept = run("/uef home");
        assertTrue(kept.contains("Home: pos=[0, 64, 6] dim=minecraft:overworld conf=0.90 validated=true "
                + "confirmed=true inside=true"), kept);
    }

    @Test
    @Order(2)
    void bareBedStaysUnconfirmedAndIsRescannedAfterABackoff() {
        // Moves far from the first home and its base blocks.
        run("/tp 200 64 200");
        sleepIn(200, 206);
        ticks(60);
        String bare = run("/uef home");
        assertTrue(bare.contains("pos=[200, 64, 206] dim=minecraft:overworld conf=0.50 validated=false "
                + "confirmed=false"), bare);

        // These base blocks are placed only after the first scan has failed.
        run("/setblock 203 64 205 minecraft:crafting_table", "/setblock 197 60 212 minecraft:barrel");
        ticks(200);
        String waiting = run("/uef home");
        // Still unvalidated after 200 more ticks, because the rescan is backed off.
        assertTrue(waiting.contains("conf=0.50 validated=false"), "a failed scan waits 400 ticks: " + waiting);
        ticks(200);
        String found = run("/uef home");
        // Another 200 ticks pass the backoff, and the rescan finds the blocks.
        assertTrue(found.contains("conf=0.90 validated=true confirmed=true"), found);
    }

    @Test
    @Order(3)
    void pinnedHomeIgnoresANewBedUntilUnpinned() {
        // sethome pins home at 400,64,400, so the new bed at 430 must be ignored while pinned.
        run("/tp 400 64 400", "/uef sethome");
        sleepIn(400, 430);
        ticks(40);
        assertTrue(run("/uef home").contains("pos=[400, 64, 400]"));
        // Unpinning lets inference pick the respawn bed again.
        run("/uef unpinhome");
        ticks(40);
        String moved = run("/uef home");
        assertTrue(moved.contains("pos=[400, 64, 430]") && moved.contains("pinned=false"), moved);
    }

    @Test
    @Order(4)
    void homeSetBeforeStopIsKeptAfterARestart() {
        // The respawn point leaves the bed, which would take an unpinned home back after the restart.
        run("/tp 600 64 600", "/spawnpoint", "/uef sethome", "/stop");
        // The restart must keep the pinned home that was set before /stop.
        restart();
        ticks(20);
        String kept = run("/uef home");
        assertTrue(kept.contains("pos=[600, 64, 600]") && kept.contains("confirmed=true"), kept);
    }
}
