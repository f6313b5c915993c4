/*
 * Lets a user pick files and folders through Swing dialogs, then writes them all into one zip
 * archive saved with a .ppm extension. main schedules the dialog work on the Swing event thread.
 * showAndProcessDialog collects the sources and the output path, then hands them to
 * createPpmPatch. createPpmPatch opens one ZipOutputStream that addDirectory and addFile share,
 * recursing through folders so each entry name starts with the selected item's own name. Any
 * exception ends in an error dialog.
 */
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

public class patchCreater {
    /**
     * Kullanıcı dosyaları ve klasörleri seçer. patch oluşturur.
     */
    public static void main(String[] args) {
        // The choosers and dialogs are Swing components, so they run on the event dispatch thread;
        // the zip writing runs there too, so the UI is blocked until packing finishes.
        SwingUtilities.invokeLater(() -> {
            try {
                showAndProcessDialog();
            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(null,
                        "Paketleme sırasında hata oluştu:\n" + ex.getMessage(),
                        "Hata",
                        JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    private static void showAndProcessDialog() throws IOException {
        JOptionPane.showMessageDialog(null,
                "Lütfen paketlenecek klasör ve/veya dosyaları seçin.\n" +
                        "(CTRL veya SHIFT ile çoklu seçebilirsiniz)",
                "Patch Packer",
                JOptionPane.INFORMATION_MESSAGE);
        JFileChooser sourceChooser = new JFileChooser();
        sourceChooser.setDialogTitle("Kaynak öğeleri seçin (dosya/klasör)");
        sourceChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        sourceChooser.setMultiSelectionEnabled(true);
        sourceChooser.setApproveButtonText("Seç");
        int userResult = sourceChooser.showOpenDialog(null);
        // Cancelling either chooser returns quietly, before any output file is created.
        if (userResult != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File[] selectedFiles = sourceChooser.getSelectedFiles();
        if (selectedFiles == null || selectedFiles.length == 0) {
            return;
        }
        JFileChooser saverChooser = new JFileChooser();
        saverChooser.setDialogTitle("Çıktı .ppm dosyasını kaydet");
        saverChooser.setApproveButtonText("Kaydet");
        saverChooser.setFileFilter(new FileNameExtensionFilter("PPM Patch Dosyası", "ppm"));
        int saverResult = saverChooser.showSaveDialog(null);
        if (saverResult != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File outputFile = saverChooser.getSelectedFile();
        // Adds the extension when it is missing, so "patch" becomes "patch.ppm" in the same
        // folder; "Patch.PPM" is kept because the check lowercases the name first.
        if (!outputFile.getName().toLowerCase().endsWith(".ppm")) {
            outputFile = new File(outputFile.getParentFile(), outputFile.getName() + ".ppm");
        }
        // Seçilen dosya/klasörler için patch oluştur.
        List<Path> pathsToPack = Arrays.stream(selectedFiles)
                .map(File::toPath)
                .collect(Collectors.toList());
        // createPpmPatch ile dosyaları PPM formatında paketle
        createPpmPatch(pathsToPack, outputFile.toPath());
        JOptionPane.showMessageDialog(null,
                "Paketleme tamamlandı:\n" + outputFile.getAbsolutePath(),
                "Başarılı",
                JOptionPane.INFORMATION_MESSAGE);
    }
    public static void createPpmPatch(List<Path> sources, Path output) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(output)))) {
            for (Path src : sources) {
                // A missing source stops the whole patch, even though earlier sources may already
                // have been written to the archive.
                if (!Files.exists(src)) {
                    throw new IllegalArgumentException("Geçersiz kaynak: " + src);
                }
                // Each source's own name becomes its top-level entry, so selecting a folder named
                // docs gives entries like docs/a.txt. Two selected items with the same name would
                // give duplicate entry names, which ZipOutputStream rejects with a ZipException.
                String baseName = src.getFileName().toString();
                if (Files.isDirectory(src)) {
                    addDirectory(src, baseName, zos);
                } else {
                    addFile(src, baseName, zos);
                }
            }
        }
    }
    private static void addDirectory(Path dir, String zipEntryPrefix, ZipOutputStream zos) throws IOException {
        List<Path> children;
        // Files.list keeps a directory handle open until its stream is closed, so the children are
        // collected and the stream is closed before recursing.
        try(Stream<Path> listing = Files.list(dir)){
            children = listing.collect(Collectors.toList());
        }
        // An empty folder has no file entries to imply it, so it gets an explicit entry; ZIP marks
        // directories with a trailing "/".
        if (children.isEmpty()) {
            String emptyDirEntry = zipEntryPrefix.endsWith("/")
                    ? zipEntryPrefix
                    : zipEntryPrefix + "/";
            ZipEntry dirEntry = new ZipEntry(emptyDirEntry);
            zos.putNextEntry(dirEntry);
            zos.closeEntry();
            System.out.println("Eklenen boş klasör: " + dirEntry.getName());
            return;
        }
        for (Path child : children) {
            // Names always use "/" whatever the platform separator is, so prefix "docs" and child
            // "sub" give "docs/sub".
            String childZipEntryName = zipEntryPrefix + "/" + child.getFileName().toString();
            if (Files.isDirectory(child)) {
                addDirectory(child, childZipEntryName, zos);
            } else {
                addFile(child, childZipEntryName, zos);
            }
        }
    }
    private static void addFile(Path file, String zipEntryName, ZipOutputStream zos) throws IOException {
        ZipEntry entry = new ZipEntry(zipEntryName);
        zos.putNextEntry(entry);
        // Streams the file's bytes into the current entry without closing zos; closeEntry must
        // finish this entry before the next putNextEntry.
        Files.copy(file, zos);
        zos.closeEntry();
        System.out.println("Eklenen dosya: " + zipEntryName);
    }
}
