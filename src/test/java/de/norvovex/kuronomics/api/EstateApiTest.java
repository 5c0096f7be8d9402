/*
 * Checks the estate facade and the property conditions before and after Bob buys the estate on
 * region "plot". Authority follows ownership: while the state offers the estate, Bob may buy it
 * but not manage it. After he buys it he manages it, and Carol can neither buy nor manage it.
 */
package de.norvovex.kuronomics.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.economy.EconomicOwner;
import de.norvovex.kuronomics.estate.Estate;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The estate facade and property predicates before and after Bob buys the estate on region "plot". */
class EstateApiTest {
    /**
     * Estate keys join the dimension and the region name with '|'.
     */
    private static final String PLOT = "minecraft:overworld|plot";

    @TempDir
    Path dir;

    @Test
    void estatesAreFoundAndTheirAuthorityFollowsTheOwner() {
        try (TestServer test = TestServer.start(dir)) {
            test.estate("-5 -5 -5 5 5 5", "100", "Alice op", "Bob", "Carol");
            // Gives Bob $500, more than the 10_000-cent price.
            test.run("Alice /bal add Bob 500");
            Estate offered = test.call(() -> estates(test).find(PLOT).orElseThrow());
            // The "100" passed above is published as a price of 10_000 cents, the same scaling
            // that /bal amounts use.
            assertEquals(List.of(EconomicOwner.STATE, 10_000L), List.of(offered.economicOwner(), offered.price()));
            assertTrue(test.call(() -> estates(test).integrationAvailable()));
            assertTrue(test.call(() -> estates(test).canPurchase(test.player("Bob"), PLOT)));
            assertFalse(test.call(() -> estates(test).canManage(test.player("Bob"), PLOT)));

            test.run("Bob /estate buy");
            EconomicOwner bob = EconomyApi.player(test.player("Bob").getUUID());
            assertTrue(test.call(() -> estates(test).owns(bob, PLOT)));
            assertEquals(List.of(PLOT), test.call(() -> estates(test).ownedBy(bob).stream().map(Estate::key).toList()));
            assertTrue(test.call(() -> estates(test).canManage(test.player("Bob"), PLOT)));
            assertFalse(test.call(() -> estates(test).canManage(test.player("Carol"), PLOT)));
            // Carol cannot buy an estate that Bob already owns.
            assertFalse(test.call(() -> estates(test).canPurchase(test.player("Carol"), PLOT)));
            assertTrue(test.call(() -> EconomicConditions.ownsProperty(PLOT, null).test(test.player("Bob"))));
            assertFalse(test.call(() -> EconomicConditions.ownsProperty(PLOT, null).test(test.player("Carol"))));
            // An unknown key yields no estate and no management right, not an error.
            assertFalse(test.call(() -> estates(test).find("minecraft:overworld|nowhere").isPresent()));
            assertFalse(test.call(() -> estates(test).canManage(test.player("Bob"), "minecraft:overworld|nowhere")));
            // A player object from an earlier login manages nothing.
            ServerPlayer stale = test.player("Bob");
            test.run("leave Bob");
            test.run("join Bob");
            // The object from before the rejoin fails the condition, while the fresh login passes
            // it.
            assertFalse(test.call(() -> EconomicConditions.managesProperty(PLOT).test(stale)));
            assertTrue(test.call(() -> EconomicConditions.managesProperty(PLOT).test(test.player("Bob"))));
        }
    }

    private static EstateApi estates(TestServer test) { return KuronomyApi.estates(test.server()); }
}
