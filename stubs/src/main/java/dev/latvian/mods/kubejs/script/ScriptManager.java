// Stand-in for KubeJS (host mod, not available here).
package dev.latvian.mods.kubejs.script;

import com.mojang.logging.LogUtils;
import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.ScriptStackElement;
import org.mozilla.javascript.Undefined;
import org.slf4j.Logger;

/**
 * Runs the server scripts with Mozilla Rhino (ES6, Java maps readable as objects) in one scope holding the plugins'
 * bindings, an object per event group whose members add script handlers (KuronomyEvents.transaction(event => ...)),
 * and console.log/info/warn/error, which print "<script>#<line>: <text>" on standard output.
 */
public final class ScriptManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ContextFactory RHINO = new ContextFactory() {
        @Override protected boolean hasFeature(Context cx, int feature) {
            return feature == Context.FEATURE_ENABLE_JAVA_MAP_ACCESS || super.hasFeature(cx, feature);
        }

        @Override protected void onContextCreated(Context cx) {
            super.onContextCreated(cx);
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
        }
    };
    private final List<KubeJSPlugin> plugins;
    private final List<EventGroup> groups;

    public ScriptManager(List<KubeJSPlugin> plugins, List<EventGroup> groups) {
        this.plugins = List.copyOf(plugins);
        this.groups = List.copyOf(groups);
    }

    /** Drops the handlers of earlier scripts, then runs every .js file under folder in name order; a failing script is logged and skipped. */
    public void load(Path folder) {
        unload();
        List<Path> scripts;
        try (Stream<Path> files = Files.isDirectory(folder) ? Files.walk(folder) : Stream.empty()) {
            scripts = files.filter(file -> Files.isRegularFile(file) && file.toString().endsWith(".js")).sorted().toList();
        } catch (IOException failure) {
            LOGGER.error("Failed to list the server scripts in {}", folder, failure);
            return;
        }
        RHINO.call(cx -> {
            ScriptableObject scope = cx.initStandardObjects();
            BindingRegistry bindings = new BindingRegistry() {
                @Override public ScriptType type() { return ScriptType.SERVER; }
                @Override public void add(String name, Object value) { ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope)); }
            };
            plugins.forEach(plugin -> plugin.registerBindings(bindings));
            for (EventGroup group : groups) {
                Scriptable object = cx.newObject(scope);
                for (EventHandler handler : group.getHandlers().values()) if (handler.scriptType == ScriptType.SERVER)
                    ScriptableObject.putProperty(object, handler.name, new LambdaFunction(scope, handler.name, 1, (c, s, self, args) -> {
                        if (args.length == 0 || !(args[args.length - 1] instanceof Function listener))
                            throw ScriptRuntime.typeError(group.name + "." + handler.name + " needs a function");
                        handler.listen(event -> RHINO.call(inner -> listener.call(inner, scope, scope, new Object[]{Context.javaToJS(event, scope)})));
                        return Undefined.instance;
                    }));
                ScriptableObject.putProperty(scope, group.name, object);
            }
            Scriptable console = cx.newObject(scope);
            for (String level : List.of("log", "info", "warn", "error"))
                ScriptableObject.putProperty(console, level, new LambdaFunction(scope, level, 0, (c, s, self, args) -> {
                    ScriptStackElement[] stack = new EvaluatorException("").getScriptStack();
                    String where = stack.length == 0 ? "" : stack[0].fileName + "#" + stack[0].lineNumber + ": ";
                    // The text goes to standard output here, whereas KubeJS writes script console
                    // output to its own log files under logs/kubejs.
                    System.out.println(where + Arrays.stream(args).map(Context::toString).collect(Collectors.joining(" ")));
                    return Undefined.instance;
                }));
            ScriptableObject.putProperty(scope, "console", console);
            for (Path script : scripts) {
                try (Reader reader = Files.newBufferedReader(script, StandardCharsets.UTF_8)) {
                    cx.evaluateReader(scope, reader, folder.relativize(script).toString(), 1, null);
                } catch (IOException | RhinoException failure) {
                    LOGGER.error("Error loading server script {}: {}", script.getFileName(), failure.getMessage());
                } catch (Throwable failure) {
                    // A Java error out of the script's Java calls (a stack overflow, a class that fails to load) skips it too.
                    LOGGER.error("Error loading server script {}: {}", script.getFileName(), failure.toString());
                }
            }
            return null;
        });
        LOGGER.info("Loaded {} server script(s)", scripts.size());
    }

    /** Removes every script handler. */
    public void unload() { groups.forEach(group -> group.getHandlers().values().forEach(EventHandler::clear)); }
}
