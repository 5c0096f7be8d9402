// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.ScoreboardSaveData;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.VillagerTradingManager;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer implements CommandSource, Executor {
    private final Thread serverThread;
    private final Path worldPath;
    private final RegistryAccess.Frozen registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private final GameProfileCache profileCache;
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final Queue<TickTask> pendingRunnables = new ConcurrentLinkedQueue<>();
    private int runningTasks;
    private int tickCount;
    private volatile boolean running = true;
    private volatile boolean isReady;
    private ResourceManager resourceManager = new MultiPackResourceManager(Map.of());

    /** A server for the world folder worldPath whose tasks run on serverThread; its levels are created as it starts (loadLevel). */
    public MinecraftServer(Thread serverThread, Path worldPath) {
        this.serverThread = serverThread;
        this.worldPath = worldPath;
        // The built-in registries plus the world's own: its one biome (the stand-in world is all plains).
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biomes.register(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains")), new Biome());
        List<Registry<?>> registries = new ArrayList<>(BuiltInRegistries.REGISTRY.stream().toList());
        registries.add(biomes);
        this.registryAccess = new RegistryAccess.ImmutableRegistryAccess(registries).freeze();
        this.profileCache = new GameProfileCache(worldPath.toAbsolutePath().resolveSibling("usercache.json").toFile());
        this.playerList = new PlayerList(this, new PlayerDataStorage(getWorldPath(LevelResource.PLAYER_DATA_DIR).toFile()), 20);
    }

    /** Creates the server with its thread (named "Server thread") and starts that thread, which runs runServer. */
    public static <S extends MinecraftServer> S spin(Function<Thread, S> factory) {
        AtomicReference<S> server = new AtomicReference<>();
        Thread thread = new Thread(() -> server.get().runServer(), "Server thread");
        thread.setUncaughtExceptionHandler((t, failure) -> LogUtils.getLogger().error("Uncaught exception in server thread", failure));
        server.set(factory.apply(thread));
        thread.start();
        return server.get();
    }

    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.getId()); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public RegistryAccess.Frozen registryAccess() { return registryAccess; }

    public PlayerList getPlayerList() { return playerList; }

    public ServerScoreboard getScoreboard() { return scoreboard; }

    public GameRules getGameRules() { return gameRules; }

    public GameProfileCache getProfileCache() { return profileCache; }

    public Commands getCommands() { return commands; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public int getTickCount() { return tickCount; }

    public ServerPlayerGameMode createGameModeForPlayer(ServerPlayer player) { return new ServerPlayerGameMode(player); }

    /**
     * Fixed at 4 in this stub, while the game's dedicated server reads it from op-permission-level
     * in server.properties, which defaults to 4.
     */
    public int getOperatorUserPermissionLevel() { return 4; }

    /**
     * Every op gets the operator level here, while the game takes the level stored with that op's
     * entry in ops.json.
     */
    public int getProfilePermissions(GameProfile profile) { return playerList.isOp(profile) ? getOperatorUserPermissionLevel() : 0; }

    // Tasks and the server thread.

    public Thread getRunningThread() { return serverThread; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    public boolean isRunning() { return running; }

    public boolean isReady() { return isReady; }

    public void halt(boolean waitForShutdown) {
        running = false;
        LockSupport.unpark(serverThread);
        if (waitForShutdown && !isSameThread()) {
            try {
                serverThread.join();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the task now when on the server thread outside other tasks, otherwise queues it for the server thread. */
    @Override public void execute(Runnable task) {
        if (isSameThread() && runningTasks == 0) task.run(); else tell(new TickTask(tickCount, task));
    }

    public void tell(TickTask task) {
        pendingRunnables.add(task);
        LockSupport.unpark(serverThread);
    }

    public boolean pollTask() {
        // Tasks run as soon as they are polled, and the tick stored in TickTask is never read. The
        // game defers a task while the tick is out of time, unless the task was queued more than
        // three ticks earlier.
        TickTask task = pendingRunnables.poll();
        if (task == null) return false;
        runningTasks++;
        try {
            task.run();
        } catch (Exception exception) {
            LogUtils.getLogger().error("Error executing task on Server", exception);
        } finally {
            runningTasks--;
        }
        return true;
    }

    public void runAllTasks() { while (pollTask()) {} }

    // Starting, the tick loop and stopping.

    /** The data packs, then RegisterCommandsEvent (as the game's resource load does), ServerAboutToStart (no levels yet: overworld() is null), the levels, ServerStarting. */
    protected boolean initServer() throws IOException {
        loadDataPacks();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        ServerLifecycleHooks.handleServerAboutToStart(this);
        loadLevel();
        ServerLifecycleHooks.handleServerStarting(this);
        return true;
    }

    /** Creates the levels (the overworld) with their data storage, reads their chunks and the scoreboard. */
    protected void loadLevel() {
        // Only the overworld is created here, while the game also creates the nether, the end and
        // any other dimension the world defines.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        for (ServerLevel level : getAllLevels()) level.loadChunks();
        overworld().getDataStorage().computeIfAbsent(scoreboard.dataFactory(), ScoreboardSaveData.FILE_ID);
    }

    /** 20 ticks a second, running queued tasks in between; on leaving the loop the server stops and saves. */
    protected void runServer() {
        try {
            if (!initServer()) throw new IllegalStateException("Failed to initialize server");
            ServerLifecycleHooks.handleServerStarted(this);
            // As the game: ready once the started listeners ran, so a world they refuse never counts as started.
            isReady = true;
            long nextTick = System.nanoTime();
            while (running) {
                long now = System.nanoTime();
                if (now - nextTick >= 0) {
                    nextTick = now - nextTick > 2_000_000_000L ? now + 50_000_000L : nextTick + 50_000_000L;
                    long tickEnd = nextTick;
                    tickServer(() -> System.nanoTime() - tickEnd < 0);
                }
                runAllTasks();
                long wait = nextTick - System.nanoTime();
                if (running && wait > 0) LockSupport.parkNanos(wait);
            }
        } catch (Throwable failure) {
            LogUtils.getLogger().error("Encountered an unexpected exception", failure);
        } finally {
            try {
                stopServer();
            } catch (Throwable failure) {
                LogUtils.getLogger().error("Exception stopping the server", failure);
            } finally {
                ServerLifecycleHooks.handleServerStopped(this);
            }
        }
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        ++tickCount;
        tickChildren(hasTimeLeft);
        if (tickCount % 6000 == 0) saveEverything(true, false, false);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }

    public void tickChildren(BooleanSupplier hasTimeLeft) {
        for (ServerLevel level : getAllLevels()) level.tick(hasTimeLeft);
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) if (player.connection != null) player.connection.tick();
    }

    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean forced) {
        for (ServerLevel level : getAllLevels()) {
            if (!suppressLog) LogUtils.getLogger().info("Saving chunks for level '{}'", level.dimension().location());
            level.save(flush);
        }
        return true;
    }

    public boolean saveEverything(boolean suppressLog, boolean flush, boolean forced) {
        playerList.saveAll();
        return saveAllChunks(suppressLog, flush, forced);
    }

    public void stopServer() {
        running = false;
        LogUtils.getLogger().info("Stopping server");
        ServerLifecycleHooks.handleServerStopping(this);
        playerList.saveAll();
        playerList.removeAll();
        saveAllChunks(false, true, false);
    }

    // Data packs: each mod's own data/, then every folder in <world>/datapacks; their tags are bound into the registries.

    private void loadDataPacks() throws IOException {
        Map<String, Path> packs = new LinkedHashMap<>();
        FMLLoader.getModFiles().forEach(file -> packs.put("mod/" + file.modIds().get(0), file.root()));
        Path folder = getWorldPath(LevelResource.DATAPACK_DIR);
        if (Files.isDirectory(folder)) try (Stream<Path> found = Files.list(folder)) {
            found.filter(Files::isDirectory).sorted().forEach(pack -> packs.put("file/" + pack.getFileName(), pack));
        }
        resourceManager = new MultiPackResourceManager(packs);
        registryAccess.registries().forEach(entry -> bindTags(entry.value()));
        VillagerTradingManager.loadTrades();
    }

    private <T> void bindTags(Registry<T> registry) {
        if (registry instanceof MappedRegistry<T> mapped) mapped.bindTags(TagLoader.loadTagsForRegistry(resourceManager, registry));
    }

    /** /reload: reads the data packs again and lets the mods know (OnDatapackSyncEvent without a player). */
    public CompletableFuture<Void> reloadResources() {
        // Runs on the calling thread and returns an already finished future, while the game's
        // version takes the ids of the packs to enable and loads them asynchronously.
        try {
            loadDataPacks();
        } catch (IOException | RuntimeException failure) {
            return CompletableFuture.failedFuture(failure);
        }
        playerList.reloadResources();
        return CompletableFuture.completedFuture(null);
    }

    // The console as a command source.

    public CommandSourceStack createCommandSourceStack() {
        // Before loadLevel runs, overworld() is null and this throws, while the game's version
        // then uses position zero and a null level.
        ServerLevel level = overworld();
        var spawn = level.getSharedSpawnPos();
        return new CommandSourceStack(this, new Vec3(spawn.getX(), spawn.getY(), spawn.getZ()), level, 4,
                "Server", Component.literal("Server"), this, null);
    }

    /**
     * Printed to standard output, while the game's server writes this text to its log at info
     * level.
     */
    @Override public void sendSystemMessage(Component component) { System.out.println(component.getString()); }

    @Override public boolean acceptsSuccess() { return true; }

    @Override public boolean acceptsFailure() { return true; }

    /**
     * Always true here, while the game's dedicated server takes this from broadcast-console-to-ops
     * in server.properties, which is true by default.
     */
    @Override public boolean shouldInformAdmins() { return true; }
}
