package tortatro;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside the game: the game MIDlet runs once per test JVM on MicroEmulator's
 * headless 240x320 device, against the server stand-in of stubs/ on free ports, and the test class
 * is loaded by the MIDlet's own class loader, so it reads and drives the running game's state.
 */
public class InPhone extends BlockJUnit4ClassRunner {
    static final String STAND_IN_LOG = "target/stand-in.log";
    private static ClassLoader midletLoader;

    public InPhone(Class<?> testClass) throws InitializationError {
        super(load(testClass));
    }

    /**
     * Synchronized and cached, so the first test class starts the phone and later classes reuse
     * the same loader: the MIDlet starts once per JVM.
     */
    private static synchronized Class<?> load(Class<?> testClass) throws InitializationError {
        try {
            if (midletLoader == null) {
                midletLoader = start();
            }
            // Loaded by the MIDlet's loader, the test class sees the same static fields as the
            // running game, not a second copy of them.
            return midletLoader.loadClass(testClass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    private static ClassLoader start() throws Exception {
        final int port = freePortPair();
        System.setProperty("tortatro.port", String.valueOf(port));
        final Process server = new ProcessBuilder("java", "stubs/StandInServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File(STAND_IN_LOG)).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.destroy();
            }
        });
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
            try (Socket s = new Socket("127.0.0.1", port + 1)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the stand-in does not listen; see " + STAND_IN_LOG);
                }
            }
        }
        final File jad = File.createTempFile("tortatro", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("Server-Address: 127.0.0.1:" + port + "\n");
        }
        Thread phone = new Thread() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                        "--appclasspath", new File("target/test-classes").getAbsolutePath(),
                        "tortatro.GameMidlet", "--propertiesjad", jad.getPath()});
            }
        };
        // A daemon thread, so the emulator does not keep the test JVM alive after the tests.
        phone.setDaemon(true);
        phone.start();
        // Headless.main runs on its own thread, so this waits up to 60 s for the MIDlet to
        // register.
        for (long end = System.currentTimeMillis() + 60000; MIDletBridge.getCurrentMIDlet() == null; Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
        }
        // The MIDlet's loader rewrites the game's and the tests' classes (as it does for a MIDlet jar)
        // and hands every other class (JUnit's) to the test JVM's loader, as it does the reflection
        // accessors it knows under their Java 8 name sun.reflect (the JVM makes one after a test
        // class's 15th instance).
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        java.lang.reflect.Field byParent = MIDletClassLoader.class.getDeclaredField("noPreporcessingNames");
        byParent.setAccessible(true);
        final java.util.Set emulatorOwn = (java.util.Set) byParent.get(loader);
        // The replacement overrides only contains. It answers for the emulator's own names plus
        // the JUnit, Hamcrest and jdk.internal.reflect prefixes.
        byParent.set(loader, new java.util.HashSet() {
            public boolean contains(Object name) {
                return emulatorOwn.contains(name) || ((String) name).startsWith("org.junit.")
                        || ((String) name).startsWith("jdk.internal.reflect.")
                        || ((String) name).startsWith("org.hamcrest.");
            }
        });
        return loader;
    }


    /**
     * Returns a port p where p and p + 1 were both free when tried. It gives up after 20 pairs.
     */
    private static int freePortPair() throws Exception {
        for (int i = 0; i < 20; i++) {
            int p;
            try (ServerSocket s = new ServerSocket(0)) {
                p = s.getLocalPort();
            }
            try (ServerSocket s = new ServerSocket(p + 1)) {
                return p;
            } catch (Exception taken) {
                // try another pair
            }
        }
        throw new IllegalStateException("no free port pair");
    }
}
