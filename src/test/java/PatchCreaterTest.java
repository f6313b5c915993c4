/*
 * Tests patchCreater by reading its output back with ZipFile. Two tests call createPpmPatch
 * directly. The third runs main and answers its Swing dialogs in order: an information message, an
 * open chooser, a save chooser, then a completion message. Each dialog is located by polling
 * showing windows through find and search, then driven on the event thread. entries turns an
 * archive into a sorted name-to-text map, so assertions do not depend on entry order.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchCreaterTest {
    /**
     * JUnit supplies a fresh directory for each test, so sources and outputs never collide between
     * tests.
     */
    @TempDir
    Path tmp;

    @Test
    void packsFoldersRecursivelyAndFilesUnderTheirOwnNames() throws Exception {
        Path docs = Files.createDirectories(tmp.resolve("docs"));
        Files.writeString(docs.resolve("a.txt"), "alfa");
        Files.writeString(Files.createDirectories(docs.resolve("sub")).resolve("b.txt"), "beta");
        // An empty folder is still expected in the archive, as a name ending in a slash with empty
        // content.
        Files.createDirectories(docs.resolve("empty"));
        // A plain file given as a source is expected at the archive root under its own name,
        // without the tmp prefix.
        Path notes = Files.writeString(tmp.resolve("notes.md"), "notlar");
        Path output = tmp.resolve("out.ppm");

        patchCreater.createPpmPatch(List.of(docs, notes), output);

        assertEquals(Map.of("docs/a.txt", "alfa", "docs/sub/b.txt", "beta", "docs/empty/", "",
                "notes.md", "notlar"), entries(output));
    }

    @Test
    void missingSourceIsRejected() {
        // Nothing named "yok" is ever created, so the source path does not exist when packing
        // starts.
        assertThrows(IllegalArgumentException.class, () -> patchCreater.createPpmPatch(
                List.of(tmp.resolve("yok")), tmp.resolve("out.ppm")));
    }

    @Test
    void userPicksSourcesAndSavesPatchWithExtensionAdded() throws Exception {
        Path file = Files.writeString(tmp.resolve("readme.txt"), "oku");
        Path folder = Files.createDirectories(tmp.resolve("assets"));
        Files.writeString(folder.resolve("x.txt"), "iks");
        Path outDir = Files.createDirectories(tmp.resolve("out"));

        // The steps below answer every dialog only after main returns, so the test needs main to
        // return while its dialogs are still open.
        patchCreater.main(new String[0]);

        JOptionPane info = find(JOptionPane.class,
                p -> p.getMessageType() == JOptionPane.INFORMATION_MESSAGE);
        // Swing components are changed only through invokeAndWait, which runs the change on the
        // event thread and waits for it to finish.
        SwingUtilities.invokeAndWait(() -> info.setValue(JOptionPane.OK_OPTION));
        JFileChooser source = find(JFileChooser.class,
                c -> c.getDialogType() == JFileChooser.OPEN_DIALOG);
        SwingUtilities.invokeAndWait(() -> {
            // A file and a folder are picked in one open dialog, so the chooser must allow several
            // selections.
            source.setSelectedFiles(new File[] {file.toFile(), folder.toFile()});
            source.approveSelection();
        });
        JFileChooser saver = find(JFileChooser.class,
                c -> c.getDialogType() == JFileChooser.SAVE_DIALOG);
        SwingUtilities.invokeAndWait(() -> {
            // The name is given without an extension, and the assertion below expects the file at
            // patch.ppm.
            saver.setSelectedFile(outDir.resolve("patch").toFile());
            saver.approveSelection();
        });
        // The information pane can still be found in a showing window, so the completion pane is
        // matched as any pane other than it.
        JOptionPane done = find(JOptionPane.class, p -> p != info);
        String message = String.valueOf(done.getMessage());
        SwingUtilities.invokeAndWait(() -> done.setValue(JOptionPane.OK_OPTION));

        assertTrue(message.startsWith("Paketleme tamamlandı"), message);
        assertEquals(Map.of("readme.txt", "oku", "assets/x.txt", "iks"),
                entries(outDir.resolve("patch.ppm")));
    }

    private static Map<String, String> entries(Path zip) throws Exception {
        Map<String, String> result = new TreeMap<>();
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                // Folder entries have no bytes, so they map to the empty string, as in the
                // "docs/empty/" expectation.
                result.put(entry.getName(), new String(zipFile.getInputStream(entry).readAllBytes(),
                        StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    /** Waits, at most 20 seconds, for a showing window to hold a component that matches. */
    private static <T extends Component> T find(Class<T> type, Predicate<T> matches) throws Exception {
        // The deadline is based on nanoTime, so changes to the wall clock do not shorten or
        // lengthen the wait.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        AtomicReference<T> found = new AtomicReference<>();
        while (System.nanoTime() < deadline) {
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    // Windows stay in getWindows after they close, so only showing ones are
                    // searched. Only the first component of the type in each window is tested
                    // against the predicate.
                    T component = window.isShowing() ? search(window, type) : null;
                    // When several windows match, the last one in the loop is returned.
                    if (component != null && matches.test(component)) {
                        found.set(component);
                    }
                }
            });
            if (found.get() != null) {
                return found.get();
            }
            Thread.sleep(50);
        }
        // fail always throws, so this return only satisfies the compiler's need for a value of
        // type T.
        return fail("no showing " + type.getSimpleName());
    }

    /**
     * Searches depth first, returning the first component of the type, which may be the starting
     * component itself, or null when there is none.
     */
    private static <T extends Component> T search(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T match = search(child, type);
                if (match != null) {
                    return match;
                }
            }
        }
        return null;
    }
}
