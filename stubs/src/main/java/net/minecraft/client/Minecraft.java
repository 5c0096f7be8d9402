// Stand-in for Minecraft 1.21.1 (host game, not available here).
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;

import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;

// A client half: one instance per joined player, no rendering loop of its own. Tasks handed to execute()
// wait in a queue until the host's client loop calls runAllTasks(); while they run, getInstance() answers
// this instance on that thread.
public class Minecraft {
    private static final ThreadLocal<Minecraft> CURRENT = new ThreadLocal<>();

    public final Font font = new Font();
    public final Options options = new Options();
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    private final Window window;
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public Minecraft(Window window) {
        this.window = window;
        this.gameMode = new MultiPlayerGameMode(this);
    }

    /**
     * Outside runAllTasks this stub gives null, or the client of an enclosing runAllTasks on the
     * same thread; the game's getInstance returns its one static client from any thread.
     */
    public static Minecraft getInstance() {
        return CURRENT.get();
    }

    public void setScreen(Screen screen) {
        Screen old = this.screen;
        this.screen = screen;
        if (old != null && old != screen) old.removed();
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    // Runs the queued tasks as this client; a failing task (GLFW has no natives here, for one) is logged
    // and the loop goes on. True when any task ran.
    public boolean runAllTasks() {
        Minecraft previous = CURRENT.get();
        CURRENT.set(this);
        boolean ran = false;
        try {
            while (true) {
                Runnable task;
                synchronized (tasks) {
                    task = tasks.poll();
                }
                if (task == null) return ran;
                ran = true;
                try {
                    task.run();
                } catch (Exception | LinkageError failure) {
                    LogUtils.getLogger().error("Error executing task on Render thread", failure);
                }
            }
        } finally {
            CURRENT.set(previous);
        }
    }

    // The client tick, as far as there is one here: the open screen's.
    public void tick() {
        if (screen != null) screen.tick();
    }

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }
}
