package dev.cysario.notanemptyworld;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.Launcher;

/**
 * Base of the tests that drive the mod as its user does: the stand-in launcher loads it and starts the integrated
 * server in a fresh run folder per test class (Surefire forks a JVM per class), console lines go in through
 * {@link Launcher#line}, and what the player would see or hear comes back as the printed lines.
 */
public abstract class GameHarness {
    protected static Launcher game;
    protected static Path runDir;
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    /**
     * Length of OUT already handed out by output(), so each call returns only the text printed
     * after the previous call.
     */
    private static int mark;

    @BeforeAll
    static void startGame() throws IOException {
        // The launcher is static and loaded once per JVM. Any later @BeforeAll in the same JVM
        // only starts a server again when none is running.
        if (game == null) {
            // The logger reads this property when it initializes, and the output redirect must be
            // in place before the launcher loads, so startup log lines also land in OUT.
            System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
            System.setOut(new PrintStream(OUT, true, StandardCharsets.UTF_8));
            // Created under the working directory with a "run" prefix, so every JVM gets a world
            // and config folder of its own.
            runDir = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "run");
            game = new Launcher(runDir);
            game.load();
        }
        // A screen opened at load (the shader notice) is left for the test to close before it starts the server.
        if (game.server == null && !game.atLoadScreen()) {
            game.startServer();
        }
    }

    @AfterAll
    static void stopGame() {
        game.stopServer();
    }

    /** Runs console lines and returns what was printed meanwhile (and since the last call). */
    protected static String run(String... lines) {
        for (String line : lines) {
            game.line(line);
        }
        return output();
    }

    /** Runs game ticks and returns what was printed meanwhile (and since the last call). */
    protected static String ticks(int count) {
        game.ticks(count);
        return output();
    }

    /** Everything printed since the last call. */
    protected static String output() {
        System.out.flush();
        String all = OUT.toString(StandardCharsets.UTF_8);
        // OUT only grows, so mark never passes its length; the min keeps substring from throwing
        // if it ever did.
        String since = all.substring(Math.min(mark, all.length()));
        mark = all.length();
        return since;
    }

    /** Stops the server (saving) and starts it again on the same world, as a user's second start would. */
    protected static String restart() {
        game.stopServer();
        game.startServer();
        return output();
    }

    /** Edits a config file as a user would; the launcher's watcher reloads it within a second of game time. */
    protected static String editConfig(String file, String key, Object value) {
        Path path = file.equals("server") ? runDir.resolve("world/serverconfig/notanemptyworld-server.toml")
                : runDir.resolve("config/notanemptyworld-" + file + ".toml");
        // sync(): of() gives an asynchronous config whose save() has not reached the file when the ticks run.
        try (CommentedFileConfig config = CommentedFileConfig.builder(path).sync().build()) {
            config.load();
            config.set(key, value);
            config.save();
        }
        // Dating the file 2 seconds ahead gives the watcher a newer timestamp than the one it last
        // read, even for two edits made close together.
        path.toFile().setLastModified(System.currentTimeMillis() + 2000);
        // 21 ticks is just over one second at 20 ticks per second, which covers the watcher's
        // reload.
        return ticks(21);
    }
}
