/*
 * Boots the mod's test server and checks that its registry entries, default config, mixin and item
 * tag are in place, that /reload binds the tag again, and that a balance set by a player command
 * survives a restart on the same folder.
 */
package de.norvovex.kuronomics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagKey;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerStartTest {
    /**
     * JUnit gives each test a fresh temporary game folder, so config and world start empty.
     */
    @TempDir
    Path dir;

    @Test
    void modLoadsWithItsContentConfigMixinsAndTags() {
        // try-with-resources halts the server even when an assertion fails, so the next test can
        // boot its own.
        try (TestServer test = TestServer.start(dir)) {
            assertTrue(ModList.get().isLoaded(Kuronomics.MODID));
            ResourceLocation banker = ResourceLocation.fromNamespaceAndPath(Kuronomics.MODID, "banker");
            assertTrue(BuiltInRegistries.POINT_OF_INTEREST_TYPE.containsKey(banker));
            assertTrue(BuiltInRegistries.VILLAGER_PROFESSION.containsKey(banker));
            assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath(Kuronomics.MODID, "dollar_100")));
            assertTrue(Files.isRegularFile(dir.resolve("config/economy/economy_config.toml")));
            // The economy mixins' invoker is applied to the game's PlayerList.
            assertTrue(Arrays.stream(PlayerList.class.getInterfaces()).anyMatch(type -> type.getSimpleName().equals("PlayerListSaveAccess")));
            // The mod's data pack tags are bound, and /reload binds them again.
            TagKey<net.minecraft.world.item.Item> wallet = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath(Kuronomics.MODID, "walletitems"));
            // The tag size is taken before /reload and compared after it, so a reload that drops
            // or duplicates the tag's entries fails the test.
            assertEquals(12, BuiltInRegistries.ITEM.getTag(wallet).orElseThrow().size());
            test.run("/reload");
            // The console must receive exactly the reload notice and nothing more, such as an
            // error.
            assertEquals(List.of("Reloading!"), test.messages(TestServer.CONSOLE));
            assertEquals(12, BuiltInRegistries.ITEM.getTag(wallet).orElseThrow().size());
        }
    }

    @Test
    void playerCommandChangesSavedDataThatARestartKeeps() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op");
            test.run("Alice /bal add Alice 250");
            // Alice is both the payee and the one running the command, so she receives both
            // messages, in this order.
            assertEquals(List.of("You received a payment of $250 from the bank.", "The balance of Alice has been set to $250"),
                    test.messages("Alice"));
            // restart saves, clears the recorded messages and boots again, so the next check sees
            // only the new /bal reply.
            test.restart();
            test.run("join Alice op");
            test.run("Alice /bal");
            assertEquals(List.of("$250"), test.messages("Alice"));
        }
    }
}
