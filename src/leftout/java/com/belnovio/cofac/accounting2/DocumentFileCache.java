/*
 * Keeps local copies of stored files in a folder under the JVM temp directory, so a file is
 * fetched from its service on the first request and read from disk afterwards. A cached path is
 * cofac_cache/<folder>/<base>.<extension>, where the folder is "global" or the company id and the
 * base is either a numeric file id or a name from the caller or a quotation. The getters go
 * through getOrCreateFile or the load methods, which create the folder with getCacheDir and write
 * the bytes only when the file is absent. The delete methods rebuild the same path and remove the
 * file, so the next get fetches it again. Other helpers copy files to temp, pick a save
 * destination and render templates to bytes.
 */
package com.belnovio.cofac.accounting2;

import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.archivo.ArchivoService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import fr.opensagres.xdocreport.document.IXDocReport;
import fr.opensagres.xdocreport.document.registry.XDocReportRegistry;
import fr.opensagres.xdocreport.template.IContext;
import fr.opensagres.xdocreport.template.TemplateEngineKind;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.app.FieldMethodizer;

/**
 * Clase que contiene los métodos para administrar el caché para archivos de una compañía
 */
public class DocumentFileCache {

	/**
	 * The five global getters share the "global" folder, so the same id and extension read through
	 * a company getter is a different cache entry and is fetched again.
	 */
	public static File getXmlFile(int fileId, ArchivoService archivoService) {
		String globalFolder = GLOBAL_CACHE_FOLDER;
		return getOrCreateFile(globalFolder, fileId, FILE_EXT_XML, archivoService);
	}

	public static File getPdfFile(int fileId, ArchivoService archivoService) {
		String globalFolder = GLOBAL_CACHE_FOLDER;
		return getOrCreateFile(globalFolder, fileId, FILE_EXT_PDF, archivoService);
	}

	public static File getCerFile(int fileId, ArchivoService archivoService) {
		String globalFolder = GLOBAL_CACHE_FOLDER;
		return getOrCreateFile(globalFolder, fileId, FILE_EXT_CER, archivoService);
	}

	public static File getKeyFile(int fileId, ArchivoService archivoService) {
		String globalFolder = GLOBAL_CACHE_FOLDER;
		return getOrCreateFile(globalFolder, fileId, FILE_EXT_KEY, archivoService);
	}

	public static File getDocxFile(int fileId, ArchivoService archivoService) {
		String globalFolder = GLOBAL_CACHE_FOLDER;
		return getOrCreateFile(globalFolder, fileId, FILE_EXT_DOCX, archivoService);
	}

	public static File getXmlFileForCompany(AppContext companySelection, int fileId, ArchivoService archivoService) {
		String companyFolder = Integer.toString(companySelection.getCompanyId());
		return getOrCreateFile(companyFolder, fileId, FILE_EXT_XML, archivoService);
	}

	public static File getPdfFileForCompany(AppContext companySelection, int fileId, ArchivoService archivoService) {
		String companyFolder = Integer.toString(companySelection.getCompanyId());
		return getOrCreateFile(companyFolder, fileId, FILE_EXT_PDF, archivoService);
	}

	public static File getCerFileForCompany(AppContext companySelection, int fileId, ArchivoService archivoService) {
		String companyFolder = Integer.toString(companySelection.getCompanyId());
		return getOrCreateFile(companyFolder, fileId, FILE_EXT_CER, archivoService);
	}

	public static File getKeyFileForCompany(AppContext companySelection, int fileId, ArchivoService archivoService) {
		String companyFolder = Integer.toString(companySelection.getCompanyId());
		return getOrCreateFile(companyFolder, fileId, FILE_EXT_KEY, archivoService);
	}

	public static File getFileForCompany(AppContext companySelection, int fileId, String extension, ArchivoService archivoService) {
		return getFile(companySelection.getCompanyId(), fileId, extension, archivoService);
	}

	/**
	 * The extension goes through CofacUtils.getSimpleName before the path is built, and deleteFile
	 * applies the same step, so both reach the same file for a given extension argument.
	 */
	public static File getFile(int companyId, int fileId, String extension, ArchivoService archivoService) {
		String companyFolder = Integer.toString(companyId);
		return getOrCreateFile(companyFolder, fileId, CofacUtils.getSimpleName(extension), archivoService);
	}

	/**
	 * For example, folder "12", id 340 and extension "xml" give .../cofac_cache/12/340.xml. An
	 * existing file is returned as it is, without being compared with the stored content, so a
	 * change to the stored file shows only after the matching delete method removes the copy.
	 */
	private static File getOrCreateFile(String folderName, int fileId, String extension, ArchivoService archivoService) {
		File cacheDir = getCacheDir(folderName);
		File cachedFile = new File(cacheDir, Integer.toString(fileId) + '.' + extension);
		if (!cachedFile.exists()) {
			// Fetched only on a cache miss, and the DTO's content bytes become the whole file.
			ArchivoDto archivoDto = archivoService.getArchivo(fileId);
			try {
				org.apache.commons.io.FileUtils.writeByteArrayToFile(cachedFile, archivoDto.getContenido());
				// Marks the cache file for removal when the JVM ends normally, so these entries
				// last one run.
				cachedFile.deleteOnExit();
			} catch (IOException e) {
				// The IOException is wrapped in an unchecked exception that carries only its
				// message, so callers don't declare it.
				throw new RuntimeException("Ocurrió un error al copiar el archivo: " + e.getMessage());
			}
			cachedFile.deleteOnExit();
		}
		return cachedFile;
	}

	/**
	 * The folder is java.io.tmpdir plus "cofac_cache/" plus the given name, and mkdirs also
	 * creates missing parents. A failed mkdirs throws, so any method that gets a cache file back
	 * can rely on its folder existing.
	 */
	public static File getCacheDir(String companyFolder) {
		File cacheDir = new File(System.getProperty("java.io.tmpdir"), CACHE_FOLDER + "/" + companyFolder);
		if (!cacheDir.exists()) {
			if (!cacheDir.mkdirs()) {
				throw new RuntimeException("No se pudo crear el directorio local para el almacenamiento");
			}
		}
		return cacheDir;
	}

	/**
	 * The copy takes originalFileName when it has non-blank text, otherwise the source file's own
	 * name. It goes straight into the temp directory, not the cache folder, so the cached file is
	 * left as it is. A temp file of the same name is overwritten by copyFile.
	 */
	public static void openCopy(File file, String originalFileName) {
		String filePathToOpen = file.getName();
		if (StringUtils.trimToNull(originalFileName) != null) {
			filePathToOpen = originalFileName;
		}
		try {
			File copy = new File(System.getProperty("java.io.tmpdir"), filePathToOpen);
			copy.deleteOnExit();
			FileUtils.copyFile(file, copy);
			GuiUtils.openFile(copy);
		} catch (IOException e) {
			throw new RuntimeException("Ocurrió un problema al abrir el archivo: " + e.getMessage());
		}
	}

	/**
	 * Follows the same naming rule as openCopy but returns the copy instead of opening it.
	 */
	public static File copyToTemp(File file, String originalFileName) {
		String filePathToOpen = file.getName();
		if (StringUtils.trimToNull(originalFileName) != null) {
			filePathToOpen = originalFileName;
		}
		try {
			File copy = new File(System.getProperty("java.io.tmpdir"), filePathToOpen);
			copy.deleteOnExit();
			FileUtils.copyFile(file, copy);
			return copy;
		} catch (IOException e) {
			throw new RuntimeException("Ocurrió un problema al abrir el archivo: " + e.getMessage());
		}
	}

	/**
	 * These folder and extension names make up every cache path, so changing one moves where later
	 * calls look and leaves files written under the old name in place.
	 */
	private static final String GLOBAL_CACHE_FOLDER = "global";
	private static final String FILE_EXT_DOCX = "docx";
	private static final String FILE_EXT_CER = "cer";
	private static final String FILE_EXT_KEY = "key";
	private static final String FILE_EXT_XML = "xml";
	private static final String FILE_EXT_PDF = "pdf";
	private static final String CACHE_FOLDER = "cofac_cache";
	
	public static String joinName(String left, String right) {
		return joinWithDot(left, right);
	}

	/**
	 * Builds left + "." + right, and a null part is appended as the text "null".
	 */
	public static String joinWithDot(String left, String right) {
		StringBuilder builder = new StringBuilder();
		builder.append(left);
		builder.append(".");
		builder.append(right);
		return builder.toString();
	}

	/**
	 * An underscore is placed between serie and folio. Serie "A", folio 15 gives "cot_A_15", and
	 * serie "A1", folio 5 gives "cot_A1_5", so each has its own cache file. A null serie appends
	 * the text "null".
	 */
	public static String buildCotizacionName(String serie, int folio) {
		StringBuilder builder = new StringBuilder();
		builder.append("cot_");
		builder.append(serie);
		builder.append('_');
		builder.append(folio);
		return builder.toString();
	}


	/**
	 * Follows the same read-through rule as getOrCreateFile, but the key is the serie and folio,
	 * and the bytes come from DataService by the quotation's id. For example, company 12, serie
	 * "A" and folio 15 give .../12/cot_A_15.pdf. No deleteOnExit is set here, so the file stays in
	 * the temp folder past the JVM's exit until deleteCotizacionPdf removes it.
	 */
	public static File getCotizacionPdf(DataService dataService, int companyId, CotizacionDto cotizacion) {
		String companyFolder = Integer.toString(companyId);
		File cacheDir = getCacheDir(companyFolder);
		String fileBaseName = buildCotizacionName(cotizacion.getSerie(), cotizacion.getFolio());
		File cachedFile = new File(cacheDir, joinWithDot(fileBaseName, FILE_EXT_PDF));
		if (!cachedFile.exists()) {
			byte[] bytes = dataService.getCotizacionPdf(cotizacion.getId());
			try {
				cachedFile.createNewFile();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			try {
				FileUtils.writeByteArrayToFile(cachedFile, bytes);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return cachedFile;
	}

	/**
	 * The key is a base name from the caller, and the bytes come from DataService.getPdf.
	 * loadPdfCopy, loadPdfAlt and loadPdfOther build the same <base>.pdf path in the same folder.
	 * Whichever of them runs first for a name fixes the cached content, and the others then return
	 * that file without calling their own DataService method.
	 */
	public static File loadPdf(DataService dataService, int companyId, int fileId, String fileBaseName) {
		String companyFolder = Integer.toString(companyId);
		File cacheDir = getCacheDir(companyFolder);
		File cachedFile = new File(cacheDir, joinName(fileBaseName, FILE_EXT_PDF));
		if (!cachedFile.exists()) {
			byte[] bytes = dataService.getPdf(fileId);
			try {
				cachedFile.createNewFile();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			try {
				FileUtils.writeByteArrayToFile(cachedFile, bytes);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return cachedFile;
	}

	/**
	 * Fills the shared <base>.pdf path from getPdfCopy, but only when no earlier load method has
	 * created it.
	 */
	public static File loadPdfCopy(DataService dataService, int companyId, int fileId, String fileBaseName) {
		String companyFolder = Integer.toString(companyId);
		File cacheDir = getCacheDir(companyFolder);
		File cachedFile = new File(cacheDir, joinName(fileBaseName, FILE_EXT_PDF));
		if (!cachedFile.exists()) {
			byte[] bytes = dataService.getPdfCopy(fileId);
			try {
				cachedFile.createNewFile();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			try {
				FileUtils.writeByteArrayToFile(cachedFile, bytes);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return cachedFile;
	}

	/**
	 * Fills the shared <base>.pdf path from getPdfAlt on a miss.
	 */
	public static File loadPdfAlt(DataService dataService, int companyId, int fileId, String fileBaseName) {
		String companyFolder = Integer.toString(companyId);
		File cacheDir = getCacheDir(companyFolder);
		File cachedFile = new File(cacheDir, joinName(fileBaseName, FILE_EXT_PDF));
		if (!cachedFile.exists()) {
			byte[] bytes = dataService.getPdfAlt(fileId);
			try {
				cachedFile.createNewFile();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			try {
				FileUtils.writeByteArrayToFile(cachedFile, bytes);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return cachedFile;
	}

	/**
	 * Fills the shared <base>.pdf path from getPdfOther on a miss.
	 */
	public static File loadPdfOther(DataService dataService, int companyId, int fileId, String fileBaseName) {
		String companyFolder = Integer.toString(companyId);
		File cacheDir = getCacheDir(companyFolder);
		File cachedFile = new File(cacheDir, joinName(fileBaseName, FILE_EXT_PDF));
		if (!cachedFile.exists()) {
			byte[] bytes = dataService.getPdfOther(fileId);
			try {
				cachedFile.createNewFile();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			try {
				FileUtils.writeByteArrayToFile(cachedFile, bytes);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return cachedFile;
	}
	
	/**
	 * These four delete methods act on the company folder only, so copies held under "global" by
	 * getXmlFile and the other global getters are not removed by them.
	 */
	public static void deleteXml(AppContext companySelection, int fileId) {
		String companyFolder = Integer.toString(companySelection.getCompanyId());
		deleteCachedFile(companyFolder, Integer.toString(fileId), FILE_EXT_XML);
	}

	public static void deletePdf(AppContext companySelection, int fileId) {
		String companyFolder = Integer.toString(companySelection.getCompanyId());
		deleteCachedFile(companyFolder, Integer.toString(fileId), FILE_EXT_PDF);
	}

	public static void deleteCer(AppContext companySelection, int fileId) {
		String companyFolder = Integer.toString(companySelection.getCompanyId());
		deleteCachedFile(companyFolder, Integer.toString(fileId), FILE_EXT_CER);
	}

	public static void deleteKey(AppContext companySelection, int fileId) {
		String companyFolder = Integer.toString(companySelection.getCompanyId());
		deleteCachedFile(companyFolder, Integer.toString(fileId), FILE_EXT_KEY);
	}

	/**
	 * The name is rebuilt with buildCotizacionName, so serie and folio must equal those used by
	 * getCotizacionPdf for the file to be found.
	 */
	public static void deleteCotizacionPdf(int companyId, CotizacionDto cotizacion) {
		String fileName = buildCotizacionName(cotizacion.getSerie(), cotizacion.getFolio());
		deleteFileById(companyId, fileName, FILE_EXT_PDF);
	}

	/**
	 * All four deletePdfByName variants remove the same <base>.pdf, so any of them clears what any
	 * load method cached under that name.
	 */
	public static void deletePdfByName(int companyId, String fileBaseName) {
		deleteFileById(companyId, fileBaseName, FILE_EXT_PDF);
	}

	public static void deletePdfByNameCopy(int companyId, String fileBaseName) {
		deleteFileById(companyId, fileBaseName, FILE_EXT_PDF);
	}

	public static void deletePdfByNameAlt(int companyId, String fileBaseName) {
		deleteFileById(companyId, fileBaseName, FILE_EXT_PDF);
	}

	public static void deletePdfByNameOther(int companyId, String fileBaseName) {
		deleteFileById(companyId, fileBaseName, FILE_EXT_PDF);
	}

	public static void deleteFile(int companyId, int fileId, String extension) {
		deleteFileById(companyId, Integer.toString(fileId), CofacUtils.getSimpleName(extension));
	}

	private static void deleteFileById(int companyId, String fileBaseName, String extension) {
		String companyFolder = Integer.toString(companyId);
		deleteCachedFile(companyFolder, fileBaseName, extension);
	}

	/**
	 * Goes through getCacheDir, so deleting for a folder not used before creates it empty. A
	 * missing file is not an error and is simply skipped.
	 */
	private static void deleteCachedFile(String companyFolder, String fileBaseName, String extension) {
		File cacheDir = getCacheDir(companyFolder);
		File cachedFile = new File(cacheDir, joinWithDot(fileBaseName, extension));
		if (cachedFile.exists()) {
			org.apache.commons.io.FileUtils.deleteQuietly(cachedFile);
		}
	}

	/**
	 * Prints the stack trace, then rethrows unchecked with the original exception as cause.
	 */
	public static byte[] readBytes(File file) {
		try {
			return org.apache.commons.io.FileUtils.readFileToByteArray(file);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Error al leer archivo", e);
		}
	}

	/**
	 * File.createTempFile gives each call a new, unique name ending in "." + extension, so
	 * repeated calls never overwrite each other. The file is removed at JVM exit.
	 */
	public static File writeTempFile(byte[] bytes, String fileBaseName, String extension) {
		File tempFile;
		try {
			tempFile = File.createTempFile("cofac", "." + extension);
			tempFile.deleteOnExit();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		try {
			org.apache.commons.io.FileUtils.writeByteArrayToFile(tempFile, bytes);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		return tempFile;
	}

	/**
	 * Returns null when the dialog is cancelled or the user declines to replace a file. With
	 * extension "pdf", "factura" becomes "factura.pdf", while "Factura.PDF" is kept because the
	 * name is compared in lower case.
	 */
	public static File chooseDestination(Window parentComponent, File currentDirectory, String defaultFileName, String extensionWithoutPeriod) {
		File output = FileChooserUtils.showSaveDialog(parentComponent, currentDirectory, defaultFileName);
		if(output != null) {
			if(extensionWithoutPeriod != null) {
				if(!output.getName().toLowerCase().endsWith("." + extensionWithoutPeriod)) {
					output = new File(output.getAbsolutePath() + "." + extensionWithoutPeriod);
				}
			}
			// After OK the existing target is deleted here, so the caller gets a path that doesn't
			// exist yet. A deletion that fails throws rather than returning that path.
			if(output.exists()) {
				int result = JOptionPane.showConfirmDialog(parentComponent, "El archivo destino existe, ¿Desea reemplazarlo?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				if(result == JOptionPane.OK_OPTION) {
					if(!FileUtils.deleteQuietly(output)) throw new RuntimeException("Error desconocido eliminar el archivo");
				} else {
					output = null;
				}
			}
		}
		return output;
	}

	/**
	 * Writes a fresh temp file on each call through writeTempFile and opens it with
	 * GuiUtils.openFile.
	 */
	public static void openTempFile(byte[] bytes, String fileBaseName, String extension) {
		GuiUtils.openFile(writeTempFile(bytes, fileBaseName, extension));
	}

	/**
	 * Loads the template as an XDocReport using Velocity and fills it from data plus fixed helper
	 * keys. The output bytes are whatever process writes for that template, and no conversion
	 * happens here. Any exception is printed and rethrown unchecked, and the finally block closes
	 * the input stream on every path.
	 */
	public static byte[] renderReport(File report, Map<String, Object> data) {
		FileInputStream reportStream = null;
		ByteArrayOutputStream pdfOutputStream;
		try {
			reportStream = new FileInputStream(report);

			IXDocReport xDocReport = XDocReportRegistry.getRegistry().loadReport(reportStream, TemplateEngineKind.Velocity);
			IContext context = xDocReport.createContext(data);
			// These puts come after createContext(data), so an entry in data under SU, NU, FU,
			// FUM, FOU, ahora or now is replaced. SU, NU and FU hand the classes to templates for
			// static calls.
			context.put("SU", StringUtils.class);
			context.put("NU", NumericUtils.class);
			context.put("FU", CurrencyUtils.class);
			// Velocity's FieldMethodizer makes the public static fields of the named class
			// readable from templates.
			context.put("FUM", new FieldMethodizer("com.belnovio.cofac.utils.FuncUtils"));
			context.put("FOU", new FieldMethodizer("com.belnovio.common.util.FormatUtils"));
			// The current time is offered twice, as a Date under "ahora" and as a LocalDateTime
			// under "now".
			context.put("ahora", new Date());
			context.put("now", LocalDateTime.now());
			pdfOutputStream = new ByteArrayOutputStream();
			xDocReport.process(context, pdfOutputStream);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(reportStream);
		}
		// Reached only after process has finished, because every failure above has already thrown.
		return pdfOutputStream.toByteArray();
	}

}
