package eu.fenvilix.mrultimateshop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;

import standin.Console;

/**
 * The stand-in server with this plug-in loaded from its plugin.yml, as the console starts it, in a
 * folder of the test's; run() drives it with console lines and returns what they printed.
 */
public final class TestServer implements AutoCloseable {
    public final File root;
    public final Server server;
    public final Console console;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private TestServer(File root) throws Exception {
        this.root = root;
        PrintStream out = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                System.out.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8);
        server = Console.newServer(root, out);
        ClassLoader loader = MrUltimateShop.class.getClassLoader();
        try (InputStream yml = loader.getResourceAsStream("plugin.yml")) {
            server.loadPlugin(yml, loader);
        }
        console = new Console(server);
    }

    /** Starts a server in the folder and enables the plug-ins. */
    public static TestServer start(File root) throws Exception {
        TestServer t = new TestServer(root);
        t.server.enablePlugins();
        return t;
    }

    /** Everything printed since the last call. */
    public String output() {
        synchronized (printed) {
            String s = printed.toString(StandardCharsets.UTF_8);
            printed.reset();
            return s;
        }
    }

    /** Runs console lines and returns what they printed. */
    public String run(String... lines) {
        output();
        for (String line : lines) console.run(line);
        return output();
    }

    public File dataFile(String name) {
        return new File(root, "plugins/MrUltimateShop/" + name);
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
