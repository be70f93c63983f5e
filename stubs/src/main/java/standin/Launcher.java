// Stand-in launcher: does the host's part (FML loading the mod, the game running an integrated server with one player).
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.embeddedt.embeddium.impl.gui.EmbeddiumVideoOptionsScreen;

/**
 * Loads the mod as FML would, starts the integrated server with one
 * player, ticks it 20 times a second and reads console lines: `/...` is typed in chat, other lines are the player's
 * hands and window (see the README). Tests drive the same methods: load, startServer, line, tick, stopServer.
 */
public final class Launcher {
    public static final String PLAYER_NAME = "Dev";
    /**
     * A distinct string object: the loops compare with ==, so a console line reading <eof> is an
     * ordinary line, not the end of input.
     */
    private static final String EOF = new String("<eof>");
    private static Launcher loaded;
    private static final List<KeyMapping> keyMappings = new ArrayList<>();

    public final Path runDir;
    public ModContainer container;
    public IEventBus modBus;
    public Minecraft mc;
    public IntegratedServer server;
    public ServerPlayer player;
    private List<PreparableReloadListener> reloadListeners = List.of();
    private List<Path> packRoots = List.of();
    private String lastFog = "";
    private String lastFogColor = "";
    private final java.util.Map<ModConfig, Long> configTimes = new HashMap<>();

    public Launcher(Path runDir) {
        this.runDir = runDir;
    }

    public static void main(String[] args) {
        Launcher launcher = new Launcher(Paths.get(args.length > 0 ? args[0] : "run"));
        BlockingQueue<String> lines = console(System.in);
        try {
            launcher.load();
            // A screen the game opened at load instead of the title screen takes lines until the player closes it.
            String l = "";
            while (launcher.atLoadScreen() && (l = lines.take()) != EOF) {
                launcher.line(l);
            }
            if (l != EOF) {
                launcher.titleTicks();
                launcher.startServer();
                launcher.run(lines);
            }
        } catch (InterruptedException e) {
            System.exit(-1);
        } catch (CrashError crash) {
            System.exit(-1);
        }
        launcher.stopServer();
        System.exit(0);
    }

    /** Buses, the @Mod class, @EventBusSubscriber classes, mod-bus setup events. Once per process. */
    public void load() {
        if (loaded != null) {
            container = loaded.container;
            modBus = loaded.modBus;
            mc = loaded.mc;
            return;
        }
        loaded = this;
        container = ModList.get().getModContainerById("notanemptyworld").orElseThrow();
        modBus = container.getEventBus();
        List<Class<?>> classes = modClasses();
        try {
            for (Class<?> c : classes) {
                if (c.isAnnotationPresent(Mod.class)) {
                    // Only a constructor taking exactly an event bus, a mod container and a dist
                    // is used; FML also accepts constructors with fewer of these parameters.
                    c.getConstructor(IEventBus.class, ModContainer.class, Dist.class).newInstance(modBus, container, Dist.CLIENT);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct the mod", e);
        }
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            // The annotation's mod id is not checked; every annotated class found that is meant
            // for the client side is registered.
            if (sub != null && (sub.value().length == 0 || Arrays.asList(sub.value()).contains(Dist.CLIENT))) {
                (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
            }
        }
        // Registration events come for five registries only, not for every registry as NeoForge
        // posts them.
        RegisterEvent.postAll(modBus);
        modBus.post(new EntityAttributeCreationEvent(new HashMap<>()));
        modBus.post(new RegisterPayloadHandlersEvent());
        ConfigTracker.loadConfigs(ModConfig.Type.CLIENT, runDir.resolve("config"));
        ConfigTracker.loadConfigs(ModConfig.Type.COMMON, runDir.resolve("config"));
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        modBus.post(setup);
        setup.runEnqueuedWork();
        mc = new Minecraft(runDir.toFile(), PLAYER_NAME);
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        keyMappings.addAll(List.of(mc.options.keyPlayerList, mc.options.keyInventory, mc.options.keyUse,
                mc.options.keyAttack, mc.options.keyScreenshot));
        modBus.post(new RegisterKeyMappingsEvent(keyMappings));
        modBus.post(new RegisterDimensionSpecialEffectsEvent());
        mc.setScreen(new TitleScreen());
        if (atLoadScreen()) {
            frame();
        }
    }

    /** The title screen runs, as the game's does, until the music manager starts the menu music (ticks without waiting). */
    public void titleTicks() {
        // At most 200 ticks of 50 ms each, so if no music starts the title screen is left after
        // ten seconds of game time, with no real waiting.
        for (int i = 0; i < 200 && !mc.getMusicManager().isPlayingMusic(); i++) {
            net.minecraft.Util.tickMillis += 50L;
            clientTick();
        }
    }

    /** Before the world is joined, a screen other than the title screen is open (e.g. a mod's notice). */
    public boolean atLoadScreen() {
        return server == null && mc.screen != null && !(mc.screen instanceof TitleScreen);
    }

    /** The mod's classes: every class file under the folder or jar that holds its neoforge.mods.toml. */
    private static List<Class<?>> modClasses() {
        List<Class<?>> result = new ArrayList<>();
        try {
            URI toml = Launcher.class.getClassLoader().getResource("META-INF/neoforge.mods.toml").toURI();
            Path root = Paths.get(toml).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    String rel = root.relativize(p).toString().replace('\\', '/');
                    // A dash rules out package-info and module-info, which hold no loadable class;
                    // the others are loaded without running their static initialisers.
                    if (rel.endsWith(".class") && !rel.contains("-")) {
                        Class<?> c = Class.forName(rel.substring(0, rel.length() - 6).replace('/', '.'), false,
                                Launcher.class.getClassLoader());
                        if (c.isAnnotationPresent(Mod.class) || c.isAnnotationPresent(EventBusSubscriber.class)) {
                            result.add(c);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot scan the mod's classes", e);
        }
        return result;
    }

    /** Packs, levels, reload listeners, commands, server start, the player's join. */
    public void startServer() {
        AddPackFindersEvent packs = new AddPackFindersEvent(PackType.SERVER_DATA);
        modBus.post(packs);
        // The game's overworld bounds, -64 up to 320; an overworld.json in an added pack replaces
        // them, and the last such pack wins.
        int minY = -64;
        int height = 384;
        List<Path> roots = new ArrayList<>(MultiPackResourceManager.classpathRoots(PackType.SERVER_DATA));
        for (AddPackFindersEvent.FoundPack pack : packs.getPacks()) {
            Path packRoot = classpathFolder(pack.resourcePath());
            if (packRoot == null) {
                continue;
            }
            roots.add(packRoot);
            Path dimType = packRoot.resolve("data/minecraft/dimension_type/overworld.json");
            if (Files.isRegularFile(dimType)) {
                try (Reader reader = Files.newBufferedReader(dimType)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    minY = json.get("min_y").getAsInt();
                    height = json.get("height").getAsInt();
                } catch (Exception e) {
                    throw new IllegalStateException("Bad dimension type in " + dimType, e);
                }
            }
        }
        Path world = runDir.resolve("world");
        packRoots = roots;

        server = new IntegratedServer(mc);
        server.setWorldFolder(world);
        ServerLifecycleHooks.setCurrentServer(server);
        ConfigTracker.loadConfigs(ModConfig.Type.SERVER, world.resolve("serverconfig"));
        rememberConfigTimes();
        ServerLevel overworld = new ServerLevel(server, Level.OVERWORLD, null, minY, height);
        server.addLevel(overworld);
        server.addLevel(new ServerLevel(server, Level.NETHER, null, 0, 256));
        server.addLevel(new ServerLevel(server, Level.END, null, 0, 256));

        AddReloadListenerEvent reload = new AddReloadListenerEvent();
        NeoForge.EVENT_BUS.post(reload);
        reloadListeners = reload.getListeners();
        server.reloadHook = this::reload;
        reload();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ClientCommandHandler.init(new CommandBuildContext());
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        for (ServerLevel level : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }

        // The UUID the game gives an offline-mode player of this name, so it is the same on every
        // run.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
        player = new ServerPlayer(server, overworld, new GameProfile(uuid, PLAYER_NAME));
        BlockPos spawn = overworld.getSharedSpawnPos();
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0f, 0.0f);
        server.getPlayerList().placeNewPlayer(player);
        mc.setScreen(null);
        // The client is handed the server's own level and player objects; the game keeps a
        // separate client level and local player.
        mc.joinWorld((ServerLevel) player.level(), player);
    }

    private static Path classpathFolder(String resourcePath) {
        try {
            java.net.URL url = Launcher.class.getClassLoader().getResource(resourcePath);
            return url == null || !"file".equals(url.getProtocol()) ? null : Paths.get(url.toURI());
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads the data again; like /reload, it takes in pack folders added to world/datapacks since. */
    private void reload() {
        List<Path> roots = new ArrayList<>(packRoots);
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(runDir.resolve("world/datapacks"))) {
            for (Path dir : dirs) {
                roots.add(dir);
            }
        } catch (Exception ignored) {
            // No datapacks folder.
        }
        MultiPackResourceManager manager = new MultiPackResourceManager(PackType.SERVER_DATA, roots);
        for (PreparableReloadListener listener : reloadListeners) {
            // Listeners reload one after another on this thread; the game prepares them together
            // on worker threads and applies them on the main thread.
            PreparableReloadListener.reloadNow(listener, manager);
        }
    }

    /** One game tick (server, then client) and one frame. Sprinting runs the queued sprint ticks at once. */
    public void tick() {
        // Game time moves exactly 50 ms a tick, whatever the wall clock does.
        net.minecraft.Util.tickMillis += 50L;
        if (server.getTickCount() % 20 == 0) {
            reloadEditedConfigs();
        }
        server.tickServer(() -> true);
        if (player.isRemoved()) {
            player = server.getPlayerList().getPlayer(player.getUUID());
        }
        mc.syncPlayer(player);
        clientTick();
    }

    /** The client's part of a tick: client tick events, the game's client tick and one frame; an escaped error crashes. */
    private void clientTick() {
        try {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            mc.tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            frame();
            // A key pressed by a `key` line is held down for this one tick.
            keyMappings.forEach(k -> k.isDown = false);
        } catch (CrashError e) {
            throw e;
        } catch (Throwable t) {
            throw new CrashError(t);
        }
    }

    /** The watcher's starting point: every loaded config file as it is right after loading. */
    private void rememberConfigTimes() {
        for (ModConfig config : ConfigTracker.configs()) {
            if (config.getSpec().isLoaded()) {
                configTimes.put(config, config.getSpec().getFile().toFile().lastModified());
            }
        }
    }

    /** FML's config watcher: a config file edited since it was last read is read again (ModConfigEvent.Reloading). */
    private void reloadEditedConfigs() {
        for (ModConfig config : ConfigTracker.configs()) {
            if (!config.getSpec().isLoaded()) {
                continue;
            }
            long time = config.getSpec().getFile().toFile().lastModified();
            Long seen = configTimes.put(config, time);
            if (seen != null && seen != time) {
                ConfigTracker.reloadConfig(config);
                configTimes.put(config, config.getSpec().getFile().toFile().lastModified());
            }
        }
    }

    public void ticks(int count) {
        for (int i = 0; i < count && server.isRunning(); i++) {
            tick();
        }
    }

    private void frame() {
        // Partial tick is always 0, so renderers and fog listeners never see the game's
        // interpolation between ticks.
        float pt = 0.0f;
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(mc.getTimer()));
        GuiGraphics graphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        if (mc.level != null && mc.player != null) {
            // A fixed starting colour of 0.75, 0.85, 1.0 takes the place of the game's sky-based
            // fog colour; only listeners change it.
            ViewportEvent.ComputeFogColor color = new ViewportEvent.ComputeFogColor(mc.getCamera(), pt, 0.75f, 0.85f, 1.0f);
            NeoForge.EVENT_BUS.post(color);
            String fogColor = String.format("%.2f %.2f %.2f", color.getRed(), color.getGreen(), color.getBlue());
            if (!fogColor.equals(lastFogColor)) {
                lastFogColor = fogColor;
                System.out.println("[fogcolor] " + fogColor);
            }
            float far = mc.options.getEffectiveRenderDistance() * 16.0f;
            ViewportEvent.RenderFog sky = new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_SKY, FogType.NONE,
                    mc.getCamera(), pt, 0.0f, far, FogShape.SPHERE);
            NeoForge.EVENT_BUS.post(sky);
            ViewportEvent.RenderFog fog = new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN, FogType.NONE,
                    mc.getCamera(), pt, far - Math.min(far / 10.0f, 4.0f * 16.0f), far, FogShape.CYLINDER);
            NeoForge.EVENT_BUS.post(fog);
            String fogLine = fog.isCanceled()
                    ? String.format("%.1f %.1f %s", fog.getNearPlaneDistance(), fog.getFarPlaneDistance(), fog.getFogShape())
                    : String.format("%.1f %.1f %s", far - Math.min(far / 10.0f, 64.0f), far, FogShape.CYLINDER);
            if (!fogLine.equals(lastFog)) {
                lastFog = fogLine;
                System.out.println("[fog] " + fogLine);
            }
            renderEntities(pt);
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, new PoseStack(), mc.getCamera()));
            mc.gui.render(graphics, mc.getTimer());
        }
        if (mc.screen != null) {
            ClientHooks.drawScreen(mc.screen, graphics, 0, 0, pt);
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(mc.getTimer()));
        GuiGraphics.endFrame();
    }

    /** The level renderer's entity pass: each entity of the client's level with a registered renderer is drawn. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderEntities(float pt) {
        for (Entity entity : mc.level.entitiesForRendering()) {
            EntityRenderer renderer = mc.getEntityRenderDispatcher().getRenderer(entity);
            if (renderer != null && entity != mc.player) {
                // Every entity gets full-bright light and a fresh pose stack with no camera
                // transform; the game passes each entity the light at its own position.
                renderer.render(entity, entity.getYRot(), pt, new PoseStack(), mc.renderBuffers().bufferSource(), 0xF000F0);
            }
        }
    }

    /** The console: its lines, read by a thread of their own, then EOF. */
    private static BlockingQueue<String> console(InputStream in) {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String l;
                while ((l = r.readLine()) != null) {
                    lines.add(l);
                }
            } catch (Exception ignored) {
                // End of input.
            }
            lines.add(EOF);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    /** Reads lines between ticks, 20 ticks a second, until /stop or the end of input. */
    public void run(BlockingQueue<String> lines) {
        long next = System.nanoTime();
        while (server.isRunning()) {
            String l;
            while (server.isRunning() && (l = lines.poll()) != null) {
                if (l == EOF) {
                    return;
                }
                line(l);
            }
            if (!server.isRunning()) {
                return;
            }
            tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
    }

    /** One console line: a chat command, or the player's hands and window. Runs a requested sprint at once. */
    public void line(String raw) {
        String l = raw.trim();
        if (l.isEmpty() || l.startsWith("#")) {
            return;
        }
        if (server == null) {
            // Before the world: only the open screen takes a line, and it is drawn again.
            if (l.startsWith("click ")) {
                hands(l.split("\\s+"));
            } else {
                System.out.println("[launcher] not in a world yet: close the screen first (click <label>)");
            }
            if (atLoadScreen()) {
                frame();
            }
            return;
        }
        if (l.startsWith("/")) {
            command(l.substring(1));
        } else {
            hands(l.split("\\s+"));
        }
        // Sprint ticks queued by /tick sprint run here back to back, with no pause between them.
        while (server.isRunning() && server.tickRateManager().consumeSprintTick()) {
            tick();
        }
    }

    private void command(String cmd) {
        // Every command runs at permission level 4, as if the player were an operator with cheats
        // on.
        CommandSourceStack source = CommandSourceStack.forPlayer(player, 4);
        if (ClientCommandHandler.isClientCommand(cmd)) {
            ClientCommandHandler.runCommand(cmd, source);
        } else {
            server.getCommands().performPrefixedCommand(source, cmd);
        }
    }

    private void hands(String[] words) {
        try {
            switch (words[0]) {
                case "use" -> {
                    if (click(1, mc.options.keyUse)) {
                        use(pos(words));
                    }
                }
                case "attack" -> {
                    if (click(0, mc.options.keyAttack)) {
                        attack(pos(words));
                    }
                }
                case "place" -> place(pos(words), words[4]);
                case "look" -> {
                    // The mouse turns the camera through the game's sensitivity curve, which a listener may flatten.
                    CalculatePlayerTurnEvent turn = NeoForge.EVENT_BUS.post(new CalculatePlayerTurnEvent(0.5, false));
                    // The game's sensitivity curve: the default 0.5 gives 0.5, which cubed and
                    // times 8 is 1.0; a sensitivity of -1/3 makes it 0 and the turn is dropped.
                    // The angles are then set outright, not added as mouse deltas.
                    double curve = turn.getMouseSensitivity() * 0.6 + 0.2;
                    if (Math.abs(curve * curve * curve * 8.0) < 1.0e-9) {
                        return;
                    }
                    player.setYRot(Float.parseFloat(words[1]));
                    player.setXRot(Float.parseFloat(words[2]));
                    player.setYHeadRot(player.getYRot());
                    mc.syncPlayer(player);
                }
                case "screen" -> {
                    // Closing a container's screen tells the server, which closes the menu.
                    if (words[1].equals("close") && player.containerMenu != player.inventoryMenu) {
                        player.doCloseContainer();
                    }
                    mc.setScreen(switch (words[1]) {
                        case "inventory" -> new InventoryScreen(mc.player);
                        case "pause" -> new PauseScreen(true);
                        case "title" -> new TitleScreen();
                        // A renderer mod listed brings its own video settings screen.
                        case "video" -> ModList.get().isLoaded("sodium")
                                ? new net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen(mc.screen)
                                : ModList.get().isLoaded("embeddium") ? new EmbeddiumVideoOptionsScreen(mc.screen)
                                : new VideoSettingsScreen(mc.screen, mc, mc.options);
                        case "config" -> container.getCustomExtension(IConfigScreenFactory.class)
                                .orElseThrow(() -> new IllegalArgumentException("the mod has no config screen"))
                                .createScreen(container, mc.screen);
                        case "close" -> null;
                        default -> throw new IllegalArgumentException("screen inventory|pause|title|video|config|close");
                    });
                }
                case "click" -> {
                    // The label is the rest of the line: a button's text, or its caption before ": value".
                    String label = String.join(" ", Arrays.copyOfRange(words, 1, words.length));
                    AbstractButton button = mc.screen == null ? null : button(mc.screen, label);
                    if (button != null) {
                        button.onPress();
                    } else {
                        System.out.println("[launcher] no button " + label + " on the screen");
                    }
                }
                case "focus" -> mc.setWindowActive(words[1].equals("on"));
                case "key" -> {
                    // Only the game's own and the registered mappings are bound to a key.
                    KeyMapping key = keyMappings.stream().filter(k -> k.name.equals(words[1])).findFirst().orElse(null);
                    if (key != null) {
                        key.press();
                    } else {
                        System.out.println("[launcher] no key mapping " + words[1]);
                    }
                }
                case "pickup" -> {
                    if (!BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(words[1]))) {
                        System.out.println("[launcher] no item " + words[1]);
                        return;
                    }
                    ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(words[1])),
                            words.length > 2 ? Integer.parseInt(words[2]) : 1);
                    ItemStack copy = stack.copy();
                    player.getInventory().add(stack);
                    // No item entity is involved: the stack goes straight into the inventory, and
                    // the event gets a copy taken beforehand, since adding can shrink the stack.
                    NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, copy));
                }
                case "wake" -> player.stopSleepInBed(false, true);
                default -> System.out.println("[launcher] unknown line: " + String.join(" ", words)
                        + " (use|attack x y z, place x y z block, look yaw pitch, screen ..., focus on|off, key name, pickup item [n], click label, wake)");
            }
        } catch (RuntimeException e) {
            System.out.println("[launcher] " + e);
        }
    }

    /** The button labelled so among the widgets of a screen and of its lists' rows, or null. */
    private static AbstractButton button(ContainerEventHandler parent, String label) {
        for (GuiEventListener child : parent.children()) {
            // Its text is the label, or the label then ": " and a value.
            if (child instanceof AbstractButton b && (b.getMessage().getString() + ": ").startsWith(label + ": ")) {
                return b;
            }
            AbstractButton found = child instanceof ContainerEventHandler c ? button(c, label) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A mouse click as the client takes it in: the button, then the interaction key; either may be cancelled. */
    private boolean click(int button, KeyMapping key) {
        return !NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, 1, 0)).isCanceled()
                && !NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(button, key,
                        InteractionHand.MAIN_HAND)).isCanceled();
    }

    private static BlockPos pos(String[] words) {
        return new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    /** Right-click: the interact event, then the block's own use unless a listener cancelled it. */
    private void use(BlockPos pos) {
        Direction face = Direction.UP;
        // The client fires the event first; its cancel only stops the client's own prediction, the click still
        // reaches the server.
        if (mc.player != null) {
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(mc.player, InteractionHand.MAIN_HAND, pos, face));
        }
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, face);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            return;
        }
        BlockState state = player.level().getBlockState(pos);
        // Only the block's own use runs, on the top face at the block's centre; the held item is
        // never tried on the block first, as the game would do.
        state.useWithoutItem(player.level(), player, new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false));
    }

    /** Placing a block from the hand: the block goes in, then the place event (a cancel puts the old block back). */
    private void place(BlockPos pos, String block) {
        Level level = player.level();
        BlockState replaced = level.getBlockState(pos);
        BlockState placed = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(block)).defaultBlockState();
        level.setBlock(pos, placed, Block.UPDATE_ALL);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, replaced, placed, player)).isCanceled()) {
            level.setBlock(pos, replaced, Block.UPDATE_ALL);
        }
    }

    /** Left-click: the interact event, then the block breaks (the break event may keep it). */
    private void attack(BlockPos pos) {
        Level level = player.level();
        if (mc.player != null) {
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(mc.player, pos, Direction.UP,
                    PlayerInteractEvent.LeftClickBlock.Action.START));
        }
        PlayerInteractEvent.LeftClickBlock click = new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP,
                PlayerInteractEvent.LeftClickBlock.Action.START);
        if (NeoForge.EVENT_BUS.post(click).isCanceled()) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
            return;
        }
        // The block goes at once and drops nothing, with none of the game's breaking time or loot.
        level.destroyBlock(pos, false);
    }

    /** The player leaves (unless /stop ended the server), stopping events, saved data; the client goes back to the title screen. */
    public void stopServer() {
        if (server == null) {
            return;
        }
        if (server.isRunning()) {
            // Save and Quit: the player leaves first, then the singleplayer server stops as its owner logged out.
            server.getPlayerList().remove(player);
        }
        server.stopServer();
        for (ServerLevel level : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        mc.clearClientLevel();
        ConfigTracker.unloadConfigs(ModConfig.Type.SERVER);
        ServerLifecycleHooks.setCurrentServer(null);
        mc.singleplayerServer = null;
        server = null;
    }

    /** An error that escaped a client task: the game would end here with a crash report. */
    public static final class CrashError extends Error {
        CrashError(Throwable cause) {
            super(cause.toString(), cause);
            // Only this report text and the stack trace go to standard output; no crash-report
            // file is written, as the game would write one.
            System.out.println("---- Minecraft Crash Report ----");
            System.out.println("// Stand-in host: an error escaped the client thread.");
            System.out.println("Description: Unexpected error");
            cause.printStackTrace(System.out);
        }
    }
}
