/*
 * Pays task credits for actions the console cannot express, by calling on the server thread the
 * game methods that the job's mixins hook. Small Animal, Shearable, TamableAnimal and
 * AbstractHorse subclasses are registered under kuronomicstest ids that match the task targets in
 * JOBS. farmer() starts a server with Bob as farmer, spawn places an entity beside him, and paid
 * runs one action as Bob and returns the messages he received. Every task gains 1 on a $10 base,
 * so each expected line reads "+$n … | Next PayDay: $(10+n)".
 */
package de.norvovex.kuronomics.jobs;

import static de.norvovex.kuronomics.jobs.Jobs.put;
import static de.norvovex.kuronomics.jobs.Jobs.told;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.norvovex.kuronomics.TestServer;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Shearable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.FurnaceResultSlot;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.level.PistonEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Task pay for the jobs the console has no verb for: the test acts as the game does when a player crafts, smelts,
 * fishes, kills, feeds, breeds, shears or tames, or a piston pushes ore, calling the game method the job's mixin wraps.
 */
class TaskMixinsTest {
    /** A cow: wheat is its food. */
    static class Cow extends Animal {
        Cow(EntityType<? extends Cow> type, Level level) { super(type, level); }

        /**
         * Wheat is the food, so the wheat given to Bob both feeds a cow and lets him put cows in
         * love.
         */
        @Override public boolean isFood(ItemStack stack) { return stack.is(Items.WHEAT); }
    }

    /** A sheep with wool, which shears take. */
    static final class Sheep extends Cow implements Shearable {
        /**
         * Starts false, so a new sheep can be sheared once; after shear, readyForShearing is
         * false.
         */
        private boolean sheared;

        Sheep(EntityType<Sheep> type, Level level) { super(type, level); }

        /**
         * Records the shear only; no wool is dropped.
         */
        @Override public void shear(SoundSource source) { sheared = true; }

        @Override public boolean readyForShearing() { return !sheared; }
    }

    static final class Wolf extends TamableAnimal {
        Wolf(EntityType<Wolf> type, Level level) { super(type, level); }

        /**
         * Food is not needed here, because the tests tame these animals directly through the
         * method calls.
         */
        @Override public boolean isFood(ItemStack stack) { return false; }
    }

    static final class Horse extends AbstractHorse {
        Horse(EntityType<Horse> type, Level level) { super(type, level); }

        @Override public boolean isFood(ItemStack stack) { return false; }
    }

    /**
     * Registered once the class loads, before any test starts a server on JOBS, whose targets name
     * these ids.
     */
    private static final EntityType<Cow> COW = type("cow", Cow::new);
    private static final EntityType<Sheep> SHEEP = type("sheep", Sheep::new);
    private static final EntityType<Wolf> WOLF = type("wolf", Wolf::new);
    private static final EntityType<Horse> HORSE = type("horse", Horse::new);
    /**
     * Each fish task's id equals its item's path, so the reeling test can build the expected line
     * from whatever fish was caught. max_salary of 100 leaves room, so no test hits the cap.
     */
    private static final String JOBS = """
            [[jobs]]
            id = "farmer"
            name = "Farmer"
            mode = "TASK_BASED"
            base_salary = 10
            max_salary = 100
            tasks = [
                { id = "craft", type = "craft_item", target = "minecraft:wheat", gain = 1 },
                { id = "smelt", type = "smelt_item", target = "minecraft:diamond", gain = 1 },
                { id = "cod", type = "fish_item", target = "minecraft:cod", gain = 1 },
                { id = "salmon", type = "fish_item", target = "minecraft:salmon", gain = 1 },
                { id = "pufferfish", type = "fish_item", target = "minecraft:pufferfish", gain = 1 },
                { id = "tropical_fish", type = "fish_item", target = "minecraft:tropical_fish", gain = 1 },
                { id = "kill", type = "kill_entity", target = "kuronomicstest:cow", gain = 1 },
                { id = "feed", type = "feed_animal", target = "kuronomicstest:cow", gain = 1 },
                { id = "breed", type = "breed_animal", target = "kuronomicstest:cow", gain = 1 },
                { id = "shear", type = "shear_entity", target = "kuronomicstest:sheep", gain = 1 },
                { id = "wolf", type = "tame_entity", target = "kuronomicstest:wolf", gain = 1 },
                { id = "horse", type = "tame_entity", target = "kuronomicstest:horse", gain = 1 },
                { id = "coal", type = "break_block", target = "minecraft:coal_ore", gain = 1, natural_only = true },
            ]
            """;

    @TempDir
    Path dir;

    @Test
    void takingACraftedResultPaysForEachItem() {
        try (TestServer test = farmer()) {
            assertEquals(List.of("+$3 job pay (craft $3) | Next PayDay: $13"), paid(test, bob -> {
                // Three wheat in the crafting result slot, as if a recipe had made them.
                bob.inventoryMenu.getSlot(InventoryMenu.RESULT_SLOT).set(new ItemStack(Items.WHEAT, 3));
                // A left-button pickup takes the whole stack of 3, and at $1 each the pay is $3,
                // giving $13.
                bob.inventoryMenu.clicked(InventoryMenu.RESULT_SLOT, 0, ClickType.PICKUP, bob);
            }));
        }
    }

    @Test
    void takingSmeltedItemsFromAFurnacePaysForEachItem() {
        try (TestServer test = farmer()) {
            assertEquals(List.of("+$2 job pay (smelt $2) | Next PayDay: $12"), paid(test, bob -> {
                // A furnace output slot (index 2 of a 3-slot container) owned by Bob; the last two
                // arguments are only screen coordinates.
                FurnaceResultSlot result = new FurnaceResultSlot(bob, new SimpleContainer(3), 2, 116, 35);
                result.set(new ItemStack(Items.DIAMOND, 2));
                // safeTake takes 2 of the 2 diamonds, so the pay is $2 and the next PayDay $12.
                result.safeTake(2, Integer.MAX_VALUE, bob);
            }));
        }
    }

    @Test
    void reelingInACatchPaysForTheFish() {
        try (TestServer test = farmer()) {
            List<String> told = paid(test, bob -> {
                // With this lure a fish bites 20 ticks after the cast and stays on for at least 20 more.
                FishingHook hook = new FishingHook(bob, bob.level(), 0, 6);
                // Twenty-five ticks fall inside the bite window the comment above describes, so
                // the retrieve lands a catch.
                for (int tick = 0; tick < 25; tick++) hook.tick();
                hook.retrieve(bob.getMainHandItem());
            });
            // The catch is random, so the fish's path is read from Bob's first inventory slot; it
            // doubles as the task id in the message.
            String fish = BuiltInRegistries.ITEM.getKey(test.call(() -> test.player("Bob").getInventory().getItem(0)).getItem()).getPath();
            assertEquals(List.of("+$1 job pay (" + fish + " $1) | Next PayDay: $11"), told);
        }
    }

    @Test
    void killingAnAnimalPays() {
        try (TestServer test = farmer()) {
            Cow cow = spawn(test, COW);
            // One hundred damage from a source that names Bob is enough to kill the cow, and the
            // kill is credited to him.
            assertEquals(List.of("+$1 job pay (kill $1) | Next PayDay: $11"), paid(test, bob -> cow.hurt(new DamageSource(bob), 100)));
        }
    }

    @Test
    void feedingAnAnimalItsFoodPays() {
        try (TestServer test = farmer()) {
            // Bob needs the cow's food in hand for interactOn to count as feeding.
            test.run("give Bob minecraft:wheat 2");
            Cow cow = spawn(test, COW);
            assertEquals(List.of("+$1 job pay (feed $1) | Next PayDay: $11"), paid(test, bob -> bob.interactOn(cow, InteractionHand.MAIN_HAND)));
        }
    }

    @Test
    void aBabyBredByThePlayerPaysWhenItIsSpawned() {
        try (TestServer test = farmer()) {
            Cow mother = spawn(test, COW), father = spawn(test, COW);
            assertEquals(List.of("+$1 job pay (breed $1) | Next PayDay: $11"), paid(test, bob -> {
                // Both parents are put in love by Bob, so the baby is credited to him.
                mother.setInLove(bob);
                father.setInLove(bob);
                // As the game's Animal.spawnChildFromBreeding: the event, then the baby into the level.
                Cow baby = COW.create(bob.level());
                // The same event the game posts; a cancelled event stops the birth, and then no
                // pay is expected.
                if (NeoForge.EVENT_BUS.post(new BabyEntitySpawnEvent(mother, father, baby)).isCanceled()) return;
                baby.setBaby(true);
                baby.setPos(mother.position());
                mother.resetLove();
                father.resetLove();
                // The pay is expected only after the baby is added to the level.
                bob.serverLevel().addFreshEntity(baby);
            }));
        }
    }

    @Test
    void shearingAnAnimalPays() {
        try (TestServer test = farmer()) {
            // Shears in the main hand make interactOn a shear, since the sheep is still ready.
            test.run("give Bob minecraft:shears");
            Sheep sheep = spawn(test, SHEEP);
            assertEquals(List.of("+$1 job pay (shear $1) | Next PayDay: $11"), paid(test, bob -> bob.interactOn(sheep, InteractionHand.MAIN_HAND)));
        }
    }

    @Test
    void tamingAWolfOrAHorsePays() {
        try (TestServer test = farmer()) {
            Wolf wolf = spawn(test, WOLF);
            Horse horse = spawn(test, HORSE);
            // The method reference passes Bob as the tamer; the wolf pays $1, so the next PayDay
            // is $11.
            assertEquals(List.of("+$1 job pay (wolf $1) | Next PayDay: $11"), paid(test, wolf::tame));
            // A tick later, so that the pay is told apart from the wolf's.
            test.run("");
            // The horse adds another $1 on top of the wolf, giving $12.
            assertEquals(List.of("+$1 job pay (horse $1) | Next PayDay: $12"), paid(test, horse::tameWithName));
        }
    }

    @Test
    void oreAPistonPushedCountsAsPlaced() {
        try (TestServer test = farmer()) {
            put(test, new BlockPos(2, 0, 1), Blocks.COAL_ORE.defaultBlockState());
            // The check first shows that natural coal pays with this config.
            assertEquals(List.of("+$1 job pay (coal $1) | Next PayDay: $11"), told(test, "break Bob 2 0 1"));
            put(test, new BlockPos(2, 0, 0), Blocks.COAL_ORE.defaultBlockState());
            // As the game's piston at 1 0 0 facing east: the event, then the ore moved on.
            test.call(() -> NeoForge.EVENT_BUS.post(new PistonEvent.Pre(test.server().overworld(), new BlockPos(1, 0, 0), Direction.EAST,
                    PistonEvent.PistonMoveType.EXTEND)));
            // The piston's move is imitated with put: the old place is cleared and the ore set one
            // block further east.
            put(test, new BlockPos(2, 0, 0), Blocks.AIR.defaultBlockState());
            put(test, new BlockPos(3, 0, 0), Blocks.COAL_ORE.defaultBlockState());
            // After the Pre event, the ore counts as placed at 3 0 0, so natural_only blocks the
            // pay.
            assertEquals(List.of(), told(test, "break Bob 3 0 0"));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Entity> EntityType<T> type(String name, EntityType.EntityFactory<T> factory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("kuronomicstest", name);
        // Reuses a type already registered under that id, so loading the class again does not add
        // it a second time.
        return BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? (EntityType<T>) BuiltInRegistries.ENTITY_TYPE.get(id)
                : Registry.register(BuiltInRegistries.ENTITY_TYPE, id, new EntityType<>(factory));
    }

    /** A server on JOBS where Bob works as farmer. */
    private TestServer farmer() {
        Jobs.write(dir, JOBS);
        TestServer test = TestServer.start(dir);
        test.run("join Bob");
        test.console("/setjob Bob farmer");
        return test;
    }

    /** A new entity of that type in the overworld, beside Bob. */
    private static <T extends Entity> T spawn(TestServer test, EntityType<T> type) {
        return test.call(() -> {
            ServerLevel level = test.server().overworld();
            T entity = type.create(level);
            // Each entity is placed at 1 0 1, next to Bob.
            entity.setPos(1, 0, 1);
            // Without addFreshEntity the entity would stay outside the level, and interactions and
            // kills would go to an entity the world does not hold.
            level.addFreshEntity(entity);
            return entity;
        });
    }

    /** Does what Bob does on the server thread; the messages Bob received meanwhile. */
    private static List<String> paid(TestServer test, Consumer<ServerPlayer> action) {
        int before = test.messages("Bob").size();
        // test.call takes a value-returning task, so the consumer is wrapped and returns null.
        test.call(() -> {
            action.accept(test.player("Bob"));
            return null;
        });
        List<String> all = test.messages("Bob");
        return all.subList(before, all.size());
    }
}
