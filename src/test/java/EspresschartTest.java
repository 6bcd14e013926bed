/*
 * Packs a small source folder once with Builder, then starts the packed espresschart class and
 * checks what it prints, its exit code and the files it installs. pack runs first and sets tmp,
 * src and out, which every test reads. Most tests start a separate JVM through run and match the
 * tail of its output. assertInstalled compares installed files byte for byte with src and checks
 * for install.idb and uninstall.class. windowInstall instead loads the packed class inside this
 * JVM, so it can press the window's button.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each job runs through the real stub, packed by the builder, as a user starts it.
class EspresschartTest {

    @TempDir
    static Path tmp;
    static Path src;
    static Path out;

    @BeforeAll
    static void pack() throws Exception {
        src = tmp.resolve("src");
        out = tmp.resolve("out");
        Files.createDirectories(src.resolve("sub"));
        Files.writeString(src.resolve("a.txt"), "hello\n");
        // The bytes 0 and 255 show that binary content comes through deflate and inflate
        // unchanged.
        Files.write(src.resolve("sub/b.bin"), new byte[]{0, 1, 2, (byte) 255});
        // Builder's argument order is FOLDER, OUT, four product strings, then the default install
        // folder, which is never created here.
        Builder.main(new String[]{src.toString(), out.toString(), "Product", "Company", "URL",
            "Copyright", tmp.resolve("default").toString()});
    }

    // Runs java with args in dir (PATH replaced unless null); the output and stderr, then "exit N".
    static String run(Path dir, String path, String... args) throws Exception {
        // The child uses the same Java installation as the test.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        cmd.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
        // Without CLASSPATH and without -cp, the child's class path is its working directory, so
        // espresschart.class is found in dir.
        builder.environment().remove("CLASSPATH");
        if (path != null) {
            builder.environment().put("PATH", path);
        }
        Process p = builder.start();
        // All output is read before waitFor, so a child that fills the pipe cannot block forever.
        String output = new String(p.getInputStream().readAllBytes());
        return output + "exit " + p.waitFor();
    }

    static void assertInstalled(Path dir) throws Exception {
        assertArrayEquals(Files.readAllBytes(src.resolve("a.txt")), Files.readAllBytes(dir.resolve("a.txt")));
        assertArrayEquals(Files.readAllBytes(src.resolve("sub/b.bin")), Files.readAllBytes(dir.resolve("sub/b.bin")));
        assertTrue(Files.exists(dir.resolve("install.idb")));
        assertTrue(Files.exists(dir.resolve("uninstall.class")));
    }

    @Test
    void consoleInstallThenUninstall() throws Exception {
        Path dir = tmp.resolve("console");
        // Run in out, where the packed class lies.
        String output = run(out, null, "espresschart", "-o", dir.toString(), "k=v");
        // one dot a packed class: the two runtime classes and the uninstaller
        assertTrue(output.endsWith("\nExtracting installation code...done\nInstallation is complete.\nexit 0"), output);
        assertInstalled(dir);
        // Run in the install folder so the relative install.idb resolves; entries are removed last
        // first, so sub/b.bin goes before sub.
        output = run(dir, null, "uninstall");
        assertTrue(output.endsWith("Removed uninstall.class\nexit 0"), output);
        // Nothing is left: a.txt, sub, sub/b.bin, install.idb and uninstall.class were all
        // removed.
        assertEquals(0, dir.toFile().list().length);

        // install.dir=DIR works like -o DIR: options reach the loaded code as system properties
        dir = tmp.resolve("property");
        assertTrue(run(out, null, "espresschart", "install.dir=" + dir).endsWith("exit 0"));
        assertInstalled(dir);
    }

    @Test
    void optionErrors() throws Exception {
        // "=x" has an empty key, "x=" an empty value, "x" has no '=', and the final -o has no
        // path; each is reported and the run exits with 1.
        String output = run(out, null, "espresschart", "=x", "x=", "x", "-o");
        for (String line : List.of("Unknown option =x\n", "Unknown option x=\n", "Unknown option x\n",
                "-o requires a path as its argument\n", "Options: [-o <path to target installation>]",
                "**ERROR failed to install\n")) {
            assertTrue(output.contains(line), output);
        }
        assertTrue(output.endsWith("exit 1"), output);
    }

    @Test
    void findingTheArchive() throws Exception {
        // the plain compiled stub carries no sections
        Path plain = tmp.resolve("plain");
        Files.createDirectories(plain);
        // The class from the test's class path has no appended sections.
        Files.copy(espresschart.class.getResourceAsStream("espresschart.class"), plain.resolve("espresschart.class"));
        String output = run(plain, null, "espresschart", "-o", "dir");
        assertTrue(output.contains("Sorry, could not extract this archive\n") && output.endsWith("exit 1"), output);

        // run from a jar, the class file is found only through class.location
        Path jar = tmp.resolve("packed.jar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar.toFile()))) {
            zip.putNextEntry(new ZipEntry("espresschart.class"));
            zip.write(Files.readAllBytes(out.resolve("espresschart.class")));
        }
        // With only the jar on the class path, no plain class file can be found.
        output = run(tmp, null, "-cp", jar.toString(), "espresschart", "-o", "dir");
        assertTrue(output.contains("Failed to find espresschart either in the\n") && output.endsWith("exit 1"), output);
        Path dir = tmp.resolve("located");
        // class.location points at the packed file, so its sections can be read.
        output = run(tmp, null, "-cp", jar.toString(), "espresschart",
            "class.location=" + out.resolve("espresschart.class"), "-o", dir.toString());
        assertTrue(output.endsWith("Installation is complete.\nexit 0"), output);
        assertInstalled(dir);
    }

    @Test
    void windowInstall() throws Exception {
        // the stub finds its class file in the class path, here the packed folder
        String classPath = System.getProperty("java.class.path");
        System.setProperty("java.class.path", out.toString());
        System.clearProperty("install.dir");
        // the packed class, not the plain one on the test's class path, which holds other offsets
        try (URLClassLoader loader = new URLClassLoader(new URL[]{out.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
            // The platform parent loader keeps the test's own espresschart class out of reach;
            // main with no arguments opens the window.
            loader.loadClass("espresschart").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally {
            System.setProperty("java.class.path", classPath);
        }
        // This expects the installer's frame to be the first frame in this JVM.
        JFrame frame = (JFrame) Frame.getFrames()[0];
        JPanel panel = (JPanel) frame.getContentPane().getComponent(0);
        // The indices follow the order in which InfoContainer adds them: label, field, button,
        // status.
        JTextField field = (JTextField) panel.getComponent(1);
        assertEquals("Product", frame.getTitle());
        assertEquals("Company  URL  Copyright", ((JLabel) panel.getComponent(0)).getText());
        assertEquals(tmp.resolve("default").toString(), field.getText());

        Path dir = tmp.resolve("window");
        field.setText(dir.toString());
        ((JButton) panel.getComponent(2)).doClick();
        // The handler set this property in this JVM, so it is cleared here.
        System.clearProperty("install.dir");
        frame.dispose();
        assertEquals("Installation is complete.", ((JLabel) panel.getComponent(3)).getText());
        assertInstalled(dir);
    }

    @Test
    void noDisplay() throws Exception {
        // In headless mode InfoContainer.toString returns null, which gives this hint.
        String output = run(out, null, "-Djava.awt.headless=true", "espresschart");
        assertTrue(output.contains("Sorry, could not display UI. Try installing in console mode\n"
            + "espresschart -o <path to installation directory>\n") && output.endsWith("exit 1"), output);
    }

    @Test
    void controlPanelEntry() throws Exception {
        Path folder = tmp.resolve("inf");
        Files.createDirectories(folder);
        // The folder holds only jinst__.inf, and it must not be copied into the install folder.
        Files.writeString(folder.resolve("jinst__.inf"), "[Version]\n[Install]\n");
        Path packed = tmp.resolve("infout");
        Builder.main(new String[]{folder.toString(), packed.toString(), "P", "C", "U", "R", "D"});

        // with the stand-in on PATH the entry is added, without it the hint comes
        for (boolean onPath : new boolean[]{true, false}) {
            // ':' is the Unix PATH separator; the absolute stubs folder goes first.
            String path = (onPath ? Path.of("stubs").toAbsolutePath() + ":" : "") + System.getenv("PATH");
            Path dir = tmp.resolve("inf-" + onPath);
            String output = run(packed, path, "espresschart", "-o", dir.toString());
            // The hint and the failure message appear exactly when that folder is not on PATH.
            assertEquals(onPath, !output.contains("Please run ``java uninstall'' to uninstall"), output);
            assertEquals(onPath, !output.contains("Failed to add Control panel entry: "), output);
            assertTrue(output.contains("Installation is complete.\n") && output.endsWith("exit 0"), output);
            assertTrue(Files.notExists(dir.resolve("jinst__.inf")));
        }
    }
}
