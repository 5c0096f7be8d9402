// Stand-in for NeoForge 21.1 (mod loader host, not available here).
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/** Loads the mods on the class path once per JVM: @Mod classes, @EventBusSubscriber classes, then the registration events. */
public final class FMLLoader {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;", SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final List<ModFileInfo> modFiles = new ArrayList<>();
    private static Dist dist;

    private record Annotated(String className, String annotation, Map<String, Object> values) {}

    private FMLLoader() {}

    /**
     * This is null until load runs, whereas NeoForge sets the side at launch.
     */
    public static Dist getDist() { return dist; }

    public static List<ModFileInfo> getModFiles() { return modFiles; }

    /**
     * Nothing is loaded until this is called, whereas in NeoForge the launcher loads the mods. A
     * second call for the same side returns at once, and a call for the other side throws.
     */
    public static synchronized void load(Dist side) {
        if (dist != null) {
            if (dist != side) throw new IllegalStateException("Mods are already loaded for " + dist);
            return;
        }
        dist = side;
        BuiltInRegistries.bootStrap();
        ModList.get().add("minecraft");
        ModList.get().add("neoforge");
        // The host stand-ins load first, as the game's own mods; the whole mod list is known before any mod is constructed.
        List<ModFileInfo> files = new ArrayList<>(ModFileInfo.scan(ModFileInfo.STAND_INS));
        modFiles.addAll(ModFileInfo.scan());
        files.addAll(modFiles);
        files.forEach(file -> file.modIds().forEach(ModList.get()::add));
        Map<Path, List<Annotated>> scanned = new HashMap<>();
        List<IEventBus> modBuses = new ArrayList<>();
        for (ModFileInfo file : files) {
            List<Annotated> annotated = scanned.computeIfAbsent(file.root(), FMLLoader::scan);
            for (String modId : file.modIds()) {
                IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build();
                ModContainer container = new ModContainer(modId, modBus);
                for (Annotated mod : annotated) if (mod.annotation().equals(MOD) && modId.equals(mod.values().get("value"))) construct(mod.className(), modBus, container);
                // Which bus a method joins never depends on the annotation. subscribe sends
                // mod-bus events to the mod bus and every other event to NeoForge.EVENT_BUS, where
                // NeoForge would use the annotation's bus.
                for (Annotated subscriber : annotated) if (subscriber.annotation().equals(SUBSCRIBER)
                        && modId.equals(subscriber.values().getOrDefault("modid", file.modIds().size() == 1 ? modId : ""))
                        && ((List<?>) subscriber.values().getOrDefault("value", List.of(Dist.CLIENT.name(), Dist.DEDICATED_SERVER.name()))).contains(side.name()))
                    subscribe(subscriber.className(), modBus);
                modBuses.add(modBus);
            }
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) for (IEventBus bus : modBuses) bus.post(new RegisterEvent(registry.key(), registry));
        for (IEventBus bus : modBuses) bus.post(new RegisterPayloadHandlersEvent());
        for (IEventBus bus : modBuses) bus.post(new RegisterCapabilitiesEvent());
        // A client (the start is one, as single-player is) registers the menus' screens.
        if (side == Dist.CLIENT) for (IEventBus bus : modBuses) MenuScreens.init(bus);
    }

    // Reads the annotations of every class under the mod's root without loading the classes.
    private static List<Annotated> scan(Path root) {
        List<Annotated> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                ClassReader reader = new ClassReader(Files.readAllBytes(file));
                reader.accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (!descriptor.equals(MOD) && !descriptor.equals(SUBSCRIBER)) return null;
                        Map<String, Object> values = new HashMap<>();
                        found.add(new Annotated(reader.getClassName().replace('/', '.'), descriptor, values));
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override public void visit(String name, Object value) { values.put(name, value); }
                            @Override public AnnotationVisitor visitArray(String name) {
                                List<String> list = new ArrayList<>();
                                values.put(name, list);
                                return new AnnotationVisitor(Opcodes.ASM9) {
                                    @Override public void visitEnum(String n, String enumDescriptor, String value) { list.add(value); }
                                };
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return found;
    }

    private static void construct(String className, IEventBus modBus, ModContainer container) {
        try {
            // This takes the first public constructor without NeoForge's check that there is
            // exactly one. A class with no public constructor fails with an index error instead.
            Constructor<?> constructor = Class.forName(className).getConstructors()[0];
            Object[] arguments = new Object[constructor.getParameterCount()];
            for (int i = 0; i < arguments.length; i++) {
                Class<?> type = constructor.getParameterTypes()[i];
                if (type == IEventBus.class) arguments[i] = modBus;
                else if (type == ModContainer.class) arguments[i] = container;
                else if (type == Dist.class) arguments[i] = dist;
                else throw new IllegalStateException("Unsupported parameter " + type + " of the @Mod constructor of " + className);
            }
            constructor.newInstance(arguments);
        } catch (InvocationTargetException failure) {
            throw new IllegalStateException("Failed to construct mod " + container.getModId(), failure.getCause());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Failed to construct mod " + container.getModId(), failure);
        }
    }

    // Each static @SubscribeEvent method goes to the mod bus for mod-bus events, to NeoForge.EVENT_BUS otherwise.
    @SuppressWarnings("unchecked")
    private static void subscribe(String className, IEventBus modBus) {
        try {
            for (Method method : Class.forName(className).getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe == null) continue;
                if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0]))
                    throw new IllegalStateException("Expected @SubscribeEvent method " + className + "." + method.getName() + " to be static with one Event parameter");
                Class<? extends Event> type = (Class<? extends Event>) method.getParameterTypes()[0];
                method.setAccessible(true);
                listen(IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS, subscribe, type, MethodHandles.lookup().unreflect(method));
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Failed to register event subscriber " + className, failure);
        }
    }

    private static <T extends Event> void listen(IEventBus bus, SubscribeEvent subscribe, Class<T> type, MethodHandle handle) {
        bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), type, event -> {
            try {
                handle.invoke(event);
            } catch (RuntimeException | Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new RuntimeException(failure);
            }
        });
    }
}
