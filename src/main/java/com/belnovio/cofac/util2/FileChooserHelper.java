/*
 * Shows Swing open and save dialogs for several kinds of file through one shared JFileChooser,
 * remembering the last folder used for each location key. Each dialog method removes the known
 * filters, looks up the remembered folder for its key and shows the dialog. On approval it records
 * the folder the dialog ended in before returning. The remembered folders are held in a static map
 * that is loaded lazily and saved as a JSON object to cofac_chooser.dat in the system temp
 * directory. Because the chooser and the map are static, settings left by one call, such as the
 * selected file, carry over unless the next call resets them.
 */
package com.belnovio.cofac.util2;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import com.belnovio.cofac.gui.filters.CerKeyFileFilter;
import com.belnovio.cofac.gui.filters.CfdiFileFilter;
import com.belnovio.cofac.gui.filters.ExcelFileFilter;
import com.belnovio.cofac.gui.filters.ExcelXmlFileFilter;
import com.belnovio.cofac.gui.filters.ImageFileFilter;
import com.belnovio.cofac.gui.filters.PdfFileFilter;
import com.belnovio.cofac.gui.filters.TextFileFilter;
import com.belnovio.cofac.gui.filters.ZipFileFilter;

public class FileChooserHelper {

    /**
     * A single instance is reused by every call, so its filters, selection mode and selected file
     * persist between dialogs until reset.
     */
    private static JFileChooser chooser = new JFileChooser();
    /**
     * Maps location key to absolute folder path; stays null until the first cargarUbicacion call.
     */
    private static Map<String, String> directoriosRecientes;
    private static CfdiFileFilter cfdiFilter = new CfdiFileFilter();
    private static CerKeyFileFilter cerKeyFilter = new CerKeyFileFilter();
    private static ImageFileFilter imgFilter = new ImageFileFilter();
    private static PdfFileFilter pdfFilter = new PdfFileFilter();
    private static TextFileFilter textFilter = new TextFileFilter();
    private static ExcelXmlFileFilter excelXmlFilter = new ExcelXmlFileFilter();
    private static ExcelFileFilter excelFilter = new ExcelFileFilter();
    private static ZipFileFilter zipFilter = new ZipFileFilter();

    static {
        // Disables the "all files" choice so that only the filters a call adds are offered.
        chooser.setAcceptAllFileFilterUsed(false);
    }

    /**
     * Removes every filter any call can add; the same static filter objects are added later, so
     * removal by reference matches them.
     */
    private static JFileChooser limpiarJFC() {
        chooser.removeChoosableFileFilter(cfdiFilter);
        chooser.removeChoosableFileFilter(cerKeyFilter);
        chooser.removeChoosableFileFilter(imgFilter);
        chooser.removeChoosableFileFilter(pdfFilter);
        chooser.removeChoosableFileFilter(textFilter);
        chooser.removeChoosableFileFilter(excelXmlFilter);
        chooser.removeChoosableFileFilter(excelFilter);
        chooser.removeChoosableFileFilter(zipFilter);
        return chooser;
    }

    private static String cargarUbicacion(String idUbicacion) {
        // The file is read only on the first call; later calls use the in-memory map. A read or
        // parse failure is printed and leaves the map empty or partly filled.
        if (directoriosRecientes == null) {
            directoriosRecientes = new HashMap<String, String>();
            // The same file name is used again in guardarDirectorio.
            File file = new File(System.getProperty("java.io.tmpdir"), "cofac_chooser.dat");
            if(file.exists() && file.canRead()){
                try {
                    String jsonText = FileUtils.readFileToString(file);
                    JSONObject jsonDirs = new JSONObject(jsonText);
                    for (String directorio : jsonDirs.keySet()) {
                        directoriosRecientes.put(directorio, jsonDirs.getString(directorio));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns null for a key with no remembered folder; callers then pass null to
        // setCurrentDirectory, which makes Swing start in the user's default directory.
        return directoriosRecientes.get(idUbicacion);
    }

    /**
     * Requires the map to exist already; every caller in this class calls cargarUbicacion first,
     * which creates it.
     */
    private static void guardarDirectorio(String idUbicacion, String ubicacion) {
        // The file is rewritten only when the folder for this key is new or has changed.
        if (!directoriosRecientes.containsKey(idUbicacion) || !directoriosRecientes.get(idUbicacion).equals(ubicacion)) {
            directoriosRecientes.put(idUbicacion, ubicacion);
            // The whole map is serialized and the file overwritten, not appended to.
            JSONObject jsonDirs = new JSONObject(directoriosRecientes);
            File file = new File(System.getProperty("java.io.tmpdir"), "cofac_chooser.dat");
            try {
                FileUtils.write(file, jsonDirs.toString(), "UTF-8", false);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private static File chooseOneFileOnly(Window view, String idUbicacion, FileFilter... fileFilters) {
        File[] chosen = choose(view, false, idUbicacion, fileFilters);
        // Returns the single chosen file, or null when the dialog was cancelled.
        return chosen != null ? chosen[0] : null;
    }

    private static File[] chooseMultipleFiles(Window view, String idUbicacion,
            FileFilter... fileFilters) {
        return choose(view, true, idUbicacion, fileFilters);
    }

    private static File[] choose(Window view, boolean multipleFiles, String idUbicacion,
            FileFilter... fileFilters) {
        JFileChooser jfc = limpiarJFC();
        jfc.setMultiSelectionEnabled(multipleFiles);
        // Reset on every call because chooseDirectory may have left the chooser in directory mode.
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        String currentDir = cargarUbicacion(idUbicacion);
        jfc.setCurrentDirectory(currentDir != null ? new File(currentDir) : null);
        for (FileFilter fileFilter : fileFilters) {
            jfc.addChoosableFileFilter(fileFilter);
        }
        // Blocks until the user closes the dialog, which is modal over the given window.
        int result = jfc.showOpenDialog(view);
        if (result == JFileChooser.APPROVE_OPTION) {
            try {
                // The finally block records the folder before the selection is handed back to the
                // caller.
                return multipleFiles ? jfc.getSelectedFiles() : new File[] { jfc.getSelectedFile() };
            } finally {
                // Stores the folder the user was browsing when approving, so the next dialog with
                // this key opens there.
                guardarDirectorio(idUbicacion, jfc.getCurrentDirectory().getAbsolutePath());
            }
        } else {
            return null;
        }
    }

    /**
     * Uses the same load-show-save sequence as choose, with directory-only selection and no
     * filters added.
     */
    public static File chooseDirectory(Window view, String idUbicacion) {
        JFileChooser jfc = limpiarJFC();
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        String currentDir = cargarUbicacion(idUbicacion);
        jfc.setCurrentDirectory(currentDir != null ? new File(currentDir) : null);
        int result = jfc.showOpenDialog(view);
        if (result == JFileChooser.APPROVE_OPTION) {
            try {
                return jfc.getSelectedFile();
            } finally {
                guardarDirectorio(idUbicacion, jfc.getCurrentDirectory().getAbsolutePath());
            }
        } else {
            return null;
        }
    }

    public static File chooseSaveFile(Window view, File selectedFile, String idUbicacion) {
        JFileChooser jfc = limpiarJFC();
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        String currentDir = cargarUbicacion(idUbicacion);
        jfc.setCurrentDirectory(currentDir != null ? new File(currentDir) : null);
        if (selectedFile != null) {
            jfc.setSelectedFile(selectedFile);
        } else {
            // An empty file clears any name left in the shared chooser by an earlier save dialog.
            jfc.setSelectedFile(new File(""));
        }
        // The returned file is whatever name the user typed or picked; it need not exist.
        int result = jfc.showSaveDialog(view);
        if (result == JFileChooser.APPROVE_OPTION) {
            try {
                return jfc.getSelectedFile();
            } finally {
                guardarDirectorio(idUbicacion, jfc.getCurrentDirectory().getAbsolutePath());
            }
        } else {
            return null;
        }
    }

    /**
     * Offers both Excel filters under the single key "excel".
     */
    public static File chooseExcel(Window view) {
        return chooseOneFileOnly(view, "excel", excelFilter, excelXmlFilter);
    }

    public static File chooseText(Window view) {
        return chooseOneFileOnly(view, "texto", textFilter);
    }

    public static File chooseZip(Window view) {
        return chooseOneFileOnly(view, "zip", zipFilter);
    }

    /**
     * Shares the key "cfdi" with chooseCfdiFiles, so the single and multiple CFDI dialogs open in
     * the same remembered folder.
     */
    public static File chooseCfdi(Window view) {
        return chooseOneFileOnly(view, "cfdi", cfdiFilter);
    }

    /**
     * Allows selecting several files at once, so certificate and key files can be picked together.
     */
    public static File[] chooseCerKey(Window view) {
        return chooseMultipleFiles(view, "cer_key", cerKeyFilter);
    }

    public static File chooseImage(Window view) {
        return chooseOneFileOnly(view, "img", imgFilter);
    }

    public static File choosePdf(Window view) {
        return chooseOneFileOnly(view, "pdf", pdfFilter);
    }

    public static File[] chooseCfdiFiles(Window view) {
        return chooseMultipleFiles(view, "cfdi", cfdiFilter);
    }

}
