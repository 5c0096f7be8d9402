/*
 * Exercises the machine blocks on a running TestServer, driven by text commands for joining,
 * placing, using, clicking and breaking. The tests cover facing on placement, owner-only controls,
 * the vending machine's pick-up rule, printer pricing and the sides automation may use, drops on
 * breaking, and the ID checker's redstone pulse. A last test loads machines from a hand-built
 * chunk in the kuronomy namespace. The helpers at the bottom read block state, signals and item
 * handlers at POS, always under test.call. waitUntil polls a condition for up to ten seconds.
 */
package de.norvovex.kuronomics.block;

import static de.norvovex.kuronomics.TestServer.offline;
import static de.norvovex.kuronomics.block.Drops.dropped;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norvovex.kuronomics.TestServer;
import de.norvovex.kuronomics.item.Prices;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Machine blocks as placed, used and broken in the world: ownership, pick-up, the printer and the ID checker. */
class MachineBlocksTest {
    /**
     * Where the single machine of most tests stands; the loading test also places one at x=4.
     */
    private static final BlockPos POS = new BlockPos(2, 0, 0);

    @TempDir
    Path dir;

    @Test
    void placedMachineFacesItsPlacerAndStaysItsOwnersAfterARestart() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("place Alice kuronomics:shop_block 2 0 0 west");
            BlockState state = state(test);
            assertEquals(Direction.EAST, state.getValue(MachineBlock.FACING));
            // A block placed on the ground attaches to the FLOOR face.
            assertEquals(AttachFace.FLOOR, state.getValue(MachineBlock.FACE));
            // The restart checks that ownership is saved: after it, only Alice still gets the X
            // button.
            test.restart();
            test.run("join Alice");
            test.run("join Bob op");
            // The owner manages her shop (its removal button); an operator does not.
            test.run("use Alice 2 0 0");
            // The X removal button is the sign of owner rights that the tests look for; its
            // position is part of the expected screen line.
            assertTrue(test.console("screen Alice").contains("  button [X] at 331,188 35x20"));
            test.run("use Bob 2 0 0");
            List<String> bob = test.console("screen Bob");
            assertEquals("Bob's screen: Shop (MachineScreen)", bob.getFirst());
            // On failure, the message prints Bob's whole screen.
            assertFalse(bob.stream().anyMatch(line -> line.startsWith("  button [X] at ")), bob.toString());
        }
    }

    @Test
    void vendingMachineCannotBeMinedAndOnlyItsOwnerPicksItUpOnceItsProfitIsCollected() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("join Bob op");
            test.run("place Alice kuronomics:vending_machine 2 0 0");
            // The vending machine cannot be mined by anyone, not even its owner. The X button used
            // below is its only way out.
            assertEquals(List.of("Bob could not break kuronomics:vending_machine at 2 0 0"), test.console("break Bob 2 0 0"));
            assertEquals(List.of("Alice could not break kuronomics:vending_machine at 2 0 0"), test.console("break Alice 2 0 0"));
            // Alice stocks a diamond at $10 and Bob buys it with a $10 bill.
            test.run("give Alice minecraft:diamond");
            // Prices the diamond in Alice's hand at $10 before it goes into the machine.
            test.run("Alice /price 10");
            test.run("use Alice 2 0 0");
            // Picks up the diamond from slot 48 of the screen and places it in slot 0, the
            // machine's stock slot.
            test.run("slot Alice 48");
            test.run("slot Alice 0");
            test.run("close Alice");
            test.run("give Bob kuronomics:dollar_10");
            test.run("use Bob 2 0 0");
            // Bob, the buyer, is shown no X button either.
            assertFalse(test.console("screen Bob").stream().anyMatch(line -> line.startsWith("  button [X] at ")));
            // Clicking the stocked slot while holding the $10 bill is the purchase.
            test.run("slot Bob 0");
            test.run("close Bob");
            test.run("use Alice 2 0 0");
            test.run("click Alice X");
            // With the $10 from Bob still inside, X is refused.
            assertEquals("Collect the profits first", test.messages("Alice").getLast());
            // Collecting with $ empties the profit; only after that does X remove the machine.
            test.run("click Alice $");
            test.run("click Alice X");
            assertTrue(state(test).isAir());
            // Exactly one vending machine item drops, and nothing else.
            assertEquals(List.of("1 kuronomics:vending_machine"), dropped(test));
        }
    }

    @Test
    void printerPricesWhatItHoldsAtThePriceItsOwnerTyped() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("give Alice minecraft:diamond 2");
            test.run("place Alice kuronomics:printer 2 0 0");
            test.run("use Alice 2 0 0");
            assertEquals(List.of("Alice's screen: Printer (MachineScreen)", "  edit box [0] at 186,85 110x20", "  button [✔] at 303,85 17x20", "  slot 28: 2 item.minecraft.diamond at 160,171"),
                    test.console("screen Alice").subList(0, 4));
            // "2.50" is typed with a point and confirmed as "$2,50". It is stored as 250 cents, as
            // the inventory line below shows.
            test.run("type Alice 2.50");
            test.run("click Alice ✔");
            assertEquals("Price set to $2,50", test.messages("Alice").getLast());
            // The diamonds go into the printer and come back out priced.
            test.run("slot Alice 28");
            test.run("slot Alice 0");
            test.run("slot Alice 0");
            test.run("slot Alice 28");
            test.run("close Alice");
            // Both diamonds carry price 250 in cents, together with a kuronomicsPriceLabel flag of
            // 0b.
            assertEquals(List.of("Alice's inventory (holding slot 0):",
                    "  0: 2 minecraft:diamond [item.minecraft.diamond] {\"minecraft:custom_data\":{kuronomicsPriceLabel:0b,price:250L}}"), test.console("inv Alice"));
        }
    }

    @Test
    void printerTakesItemsFromAutomationOnlyAtItsBackAndOperatorsMayChangeItsPrice() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("join Bob op");
            test.run("place Alice kuronomics:printer 2 0 0 west");
            // An operator manages the printer. Its fresh box says 0, which turns printing off; text that is no amount sends nothing.
            test.run("use Bob 2 0 0");
            test.run("click Bob ✔");
            test.run("type Bob 1");
            test.run("click Bob ✔");
            // "x" is no amount, so this ✔ sends nothing, and Bob ends with exactly two messages.
            test.run("type Bob x");
            test.run("click Bob ✔");
            test.run("close Bob");
            assertEquals(List.of("Price printer disabled.", "Price set to $1"), test.messages("Bob"));
            // Facing east, its back is the west side: a hopper or pipe inserts there and takes out anywhere else.
            assertEquals(1, test.call(() -> handler(test, Direction.UP).insertItem(0, new ItemStack(Items.DIAMOND), false).getCount()));
            // From the west side, its back, the diamond is taken and the remainder is empty.
            assertTrue(test.call(() -> handler(test, Direction.WEST).insertItem(0, new ItemStack(Items.DIAMOND), false).isEmpty()));
            // The back only takes items in: extracting there gives an empty stack.
            assertTrue(test.call(() -> handler(test, Direction.WEST).extractItem(0, 1, false).isEmpty()));
            // From below, the printed diamond comes out priced at 100 cents, the $1 Bob set.
            assertEquals(100L, test.call(() -> Prices.get(handler(test, Direction.DOWN).extractItem(0, 1, false))));
        }
    }

    @Test
    void brokenMachineDropsItselfAndWhatItHeld() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("give Alice minecraft:diamond 3");
            test.run("place Alice kuronomics:printer 2 0 0");
            test.run("use Alice 2 0 0");
            // Shift-clicking moves all three diamonds from slot 28 into the printer.
            test.run("slot Alice 28 shift");
            test.run("close Alice");
            // Unlike the vending machine, a printer can be broken by its owner, and a successful
            // break prints nothing.
            assertEquals(List.of(), test.console("break Alice 2 0 0"));
            // The contents appear first and the printer item second, in the order dropped()
            // reports them.
            assertEquals(List.of("3 minecraft:diamond", "1 kuronomics:printer"), dropped(test));
        }
    }

    @Test
    void idCheckerPulsesRedstoneOnlyForTheCardColourItsOwnerChose() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("join Bob");
            test.run("give Alice kuronomics:id1");
            // id1 lands in hotbar slot 0 and id2 in slot 1, which leaves slot 2 empty for the
            // sneak toggle.
            test.run("give Alice kuronomics:id2");
            test.run("place Alice kuronomics:id_checker 2 0 0");
            // Sneaking with empty hands, the owner switches it from blue to purple cards; another player cannot.
            test.run("hold Alice 2");
            test.run("use Alice 2 0 0 sneak");
            assertEquals("Now accepts purple id cards", test.messages("Alice").getLast());
            test.run("use Bob 2 0 0 sneak");
            // Bob's sneak-use changes nothing and sends him no message.
            assertEquals(List.of(), test.messages("Bob"));
            test.run("hold Alice 0");
            test.run("use Alice 2 0 0");
            // After the switch, the card in slot 0 is refused and no power comes out.
            assertEquals(List.of(0, 0), signals(test));
            test.run("hold Alice 1");
            test.run("use Alice 2 0 0");
            // The card in slot 1 is accepted, and both checked sides give full power 15.
            assertEquals(List.of(15, 15), signals(test));
            // The pulse ends by itself a few seconds later.
            waitUntil(test, () -> state(test).getValue(MachineBlock.ACTIVE) == 0);
            assertEquals(List.of(0, 0), signals(test));
        }
    }

    @Test
    void machinesOfTheOldModLoadWithTheirOwnerProfitAndCardColour() throws IOException {
        // A world saved by the old mod: its ids in the "kuronomy" namespace, the machine data kept as NeoForge data.
        String alice = offline("Alice").toString();
        CompoundTag chunk = new CompoundTag();
        ListTag blocks = new ListTag(), entities = new ListTag();
        // Each row is block name, x position, the key of the stored value, and the value as a
        // double. The vending machine at x=2 gets profit 12.5 and the ID checker at x=4 gets id
        // 2.0.
        for (String[] machine : new String[][]{{"vending_machine", "2", "profit", "12.5"}, {"id_checker", "4", "id", "2.0"}}) {
            CompoundTag block = new CompoundTag(), entity = new CompoundTag(), legacy = new CompoundTag();
            block.putString("Name", "kuronomy:" + machine[0]);
            entity.putString("id", "kuronomy:" + machine[0]);
            for (CompoundTag tag : List.of(block, entity)) {
                tag.putInt("x", Integer.parseInt(machine[1]));
                tag.putInt("y", 0);
                tag.putInt("z", 0);
            }
            legacy.putString("owner", alice);
            legacy.putDouble(machine[2], Double.parseDouble(machine[3]));
            // The stored values sit under NeoForgeData, not at the entity's top level.
            entity.put("NeoForgeData", legacy);
            blocks.add(block);
            entities.add(entity);
        }
        chunk.put("blocks", blocks);
        chunk.put("block_entities", entities);
        Files.createDirectories(dir.resolve("world/region"));
        NbtIo.writeCompressed(chunk, dir.resolve("world/region/c.0.0.dat"));
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice");
            test.run("use Alice 2 0 0");
            List<String> screen = test.console("screen Alice");
            // A profit of 12.5 dollars is expected as "$12,50". On failure, the message prints the
            // whole screen.
            assertTrue(screen.contains("  button [X] at 330,211 35x20") && screen.contains("  text \"Profit: $12,50\" at 160,139"), screen.toString());
            test.run("close Alice");
            test.run("use Alice 4 0 0 sneak");
            // A single sneak-use yields green, while a fresh checker goes from blue to purple. So
            // the loaded card setting was kept rather than reset.
            assertEquals(List.of("Now accepts green id cards"), test.messages("Alice"));
        }
    }

    private static BlockState state(TestServer test) { return test.call(() -> test.server().overworld().getBlockState(POS)); }

    /** The redstone power the machine gives out on two of its sides. */
    private static List<Integer> signals(TestServer test) {
        // West and down are two different sides, and both are expected to carry the same pulse.
        return test.call(() -> List.of(state(test).getSignal(test.server().overworld(), POS, Direction.WEST),
                state(test).getSignal(test.server().overworld(), POS, Direction.DOWN)));
    }

    private static IItemHandler handler(TestServer test, Direction side) {
        // A null state and a null block entity leave the capability lookup to find them. The side
        // picks which view of the inventory comes back. Callers wrap this in test.call.
        return Capabilities.ItemHandler.BLOCK.getCapability(test.server().overworld(), POS, null, null, side);
    }

    private static void waitUntil(TestServer test, Supplier<Boolean> condition) {
        // The deadline is ten seconds ahead. Each round checks the condition on the server, then
        // parks for 50 ms, and the test fails with an AssertionError once the deadline passes.
        for (long end = System.nanoTime() + 10_000_000_000L; !test.call(condition); LockSupport.parkNanos(50_000_000L))
            if (System.nanoTime() > end) throw new AssertionError("Timed out");
    }
}
