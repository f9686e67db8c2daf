/*
 * Turns stored files and generated reports into local files or byte arrays, and renders DOCX
 * templates to bytes. Fetch helpers hand a name supplier and a byte supplier to resolveCachedFile
 * or readCachedBytes. A positive cacheId selects a folder per id under cofac_cache in the temp
 * directory, where an existing file is reused without calling the byte supplier, while 0 or less
 * gives a fresh timestamped temp file. Delete helpers rebuild the same names, so they remove what
 * the fetchers wrote. Cached files are registered for removal at JVM exit.
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto;
import com.belnovio.cofac.dto.empresa.sat.DocumentoSatDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.file.FileService;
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
import java.util.function.Supplier;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.app.FieldMethodizer;

public class ReportCache {
	/**
	 * Keeps the template as <fileId>.docx under the global folder, so callers passing the same
	 * fileId share one copy.
	 */
	public static File cachedGlobalDocx(int fileId, final FileService fileService){
		return cacheFile( "global", fileId, "docx", fileService );
	}
	/**
	 * An existing file is returned as is, and fileService is asked for bytes only when the file is
	 * absent. A failed write becomes a RuntimeException carrying the IOException message.
	 */
	private static File cacheFile(String path, int fileId, String extension, final FileService fileService){
		File parentDir = cacheDir(path);
		File tempPdfFile = new File(parentDir, Integer.toString(fileId) + "." + extension);
		if(!tempPdfFile.exists()){
			byte[] bytes = fileService.getArchivoData(fileId);
			try {
				FileUtils.writeByteArrayToFile(tempPdfFile, bytes);
				tempPdfFile.deleteOnExit();
			} catch (IOException e) {
				throw new RuntimeException("Ocurrió un error al copiar el archivo: " + e.getMessage());
			}
			tempPdfFile.deleteOnExit();
		}
		return tempPdfFile;
	}

	/**
	 * Resolves tmpdir/cofac_cache/<path> and creates any missing parents. A RuntimeException
	 * follows when the folder is absent and mkdirs fails.
	 */
	public static File cacheDir(String path){
		File parentDir = new File(System.getProperty("java.io.tmpdir"), "cofac_cache/" + path);
		if(!parentDir.exists() && !parentDir.mkdirs())
			throw new RuntimeException("No se pudo crear el directorio local para el almacenamiento");
		return parentDir;
	}

	/**
	 * With serie "A" and folio 15 the name is "Cotizacion_A_15.pdf", and serie "A1", folio 5 gives
	 * "Cotizacion_A1_5.pdf", so each has its own cache file. A null serie is appended as the text
	 * "null".
	 */
	public static String cotizacionFileName(String serie, int folio){
		StringBuilder sb = new StringBuilder();
		sb.append("Cotizacion_");
		sb.append(serie);
		sb.append('_');
		sb.append(folio);
		sb.append(".pdf");
		return sb.toString();
	}

	/**
	 * Always passes cacheId 0, so each call writes a new timestamped file in the temp directory
	 * and fetches the bytes again.
	 */
	public static File cachedXmlFile(FileService fileService, int archivoId, String uuid){
		return resolveCachedFile(0, 
				() -> xmlFileName(uuid), 
				() -> fileService.getArchivoData(archivoId));
	}

	public static File cachedCotizacionPdf(CatalogoDao catDao, int cacheId, CotizacionDto cotDto){
		return resolveCachedFile(cacheId, 
				() -> cotizacionFileName(cotDto.getSerie(), cotDto.getFolio()), 
				() -> catDao.findBytesCotizacion(cotDto.getId()));
	}

	/**
	 * cachedPdf and the three cachedPdfAlt variants all name the file <uuid>.pdf in the same
	 * folder and differ only in the DAO call. With equal cacheId and uuid, whichever runs first
	 * writes the file, and the others return it without fetching.
	 */
	public static File cachedPdf(CatalogoDao catDao, int cacheId, int id, String uuid){
		return resolveCachedFile(cacheId, 
				() -> pdfFileName(uuid), 
				() -> catDao.findBytesAlternos(id));
	}

	public static File cachedPdfAlt(CatalogoDao catDao, int cacheId, int id, String uuid){
		return resolveCachedFile(cacheId, 
				() -> pdfFileName(uuid), 
				() -> catDao.findBytesEgreso(id));
	}

	public static File cachedPdfAltTwo(CatalogoDao catDao, int cacheId, int id, String uuid){
		return resolveCachedFile(cacheId, 
				() -> pdfFileName(uuid), 
				() -> catDao.findBytesRetencion(id));
	}

	public static File cachedPdfAltThree(CatalogoDao catDao, int cacheId, int id, String uuid){
		return resolveCachedFile(cacheId, 
				() -> pdfFileName(uuid), 
				() -> catDao.findBytesRetencionRecibida(id));
	}

	public static File cachedAcusePdf(CatalogoDao catDao, int cacheId, int id, String ticketCode){
		return resolveCachedFile(cacheId, 
				() -> acuseCancelacionPdfName(ticketCode), 
				() -> catDao.findBytesPorId(id));
	}

	public static String xmlFileName(String uuid){
		return uuid + ".xml";
	}

	public static String pdfFileName(String uuid){
		return uuid + ".pdf";
	}

	public static String acuseCancelacionXmlName(String ticketCode){
		return "AcuseCancelacion_" + ticketCode + ".xml";
	}

	public static String acuseCancelacionPdfName(String ticketCode){
		return "AcuseCancelacion_" + ticketCode + ".pdf";
	}

	public static File cachedSatDocument(CatalogoDao catDao, int cacheId, DocumentoSatDto documentoSatDto) {
		return resolveCachedFile(cacheId, 
				() -> documentoSatDto.getArchivoNombre(), 
				() -> catDao.getArchivoData(documentoSatDto.getArchivoId()));
	}

	public static File cachedFileFromBytes(FileService fileService, int cacheId, int fileId, String fileName) {
		return resolveCachedFile(cacheId, 
				() -> fileName, 
				() -> fileService.getArchivoData(fileId));
	}

	// Con cacheId > 0 se guarda en el directorio de cache; si no, en un temporal con marca de tiempo
	private static File resolveCachedFile(int cacheId, Supplier<String> nameSupplier, Supplier<byte[]> bytesSupplier){
		File targetFile;
		if(cacheId > 0){
			File parentDir = cacheDir(Integer.toString(cacheId));
			targetFile = new File(parentDir, nameSupplier.get());
		}else{
			String baseName = nameSupplier.get();
			int dotIndex = StringUtils.lastIndexOf(baseName, '.');
			// With cacheId 0 or below, factura.pdf becomes factura_<millis>.pdf in the temp
			// directory, so repeated calls get distinct files.
			targetFile = new File(System.getProperty("java.io.tmpdir"), 
					String.format("%s_%s%s", 
					StringUtils.substring(baseName, 0, dotIndex),
					System.currentTimeMillis(), 					
					StringUtils.substring(baseName, dotIndex)));
		}
		// The byte supplier runs only when the file is absent. deleteOnExit is registered before
		// the write, so even a file that a failed write left partly written is removed when the
		// JVM exits normally.
		if(!targetFile.exists())
			try {
				targetFile.deleteOnExit();
				FileUtils.writeByteArrayToFile(targetFile, bytesSupplier.get());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		return targetFile;

	}

	/**
	 * With a positive cacheId, the bytes are written once and read back from disk on later calls.
	 * Otherwise catDao is queried each time and no file is made.
	 */
	public static byte[] cachedBytes(CatalogoDao catDao, int cacheId, int id, String uuid){
		return readCachedBytes(cacheId,
				() -> pdfFileName(uuid),
				() -> catDao.findBytesAlternos(id));
	}

	private static byte[] readCachedBytes(int cacheId, Supplier<String> nameSupplier, Supplier<byte[]> bytesSupplier){
		try {
			if(cacheId > 0){
				File parentDir = cacheDir(Integer.toString(cacheId));
				File tempPdfFile = new File(parentDir, nameSupplier.get());		
				if(!tempPdfFile.exists()){
					FileUtils.writeByteArrayToFile(tempPdfFile, bytesSupplier.get());
					tempPdfFile.deleteOnExit();
				}
				return FileUtils.readFileToByteArray(tempPdfFile);
			}else
				return bytesSupplier.get();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each delete helper rebuilds the name its matching fetcher uses. The four deleteCachedPdf
	 * variants all target <uuid>.pdf, so any of them clears a file written by any cachedPdf
	 * variant.
	 */
	public static void deleteCotizacionCache(int cacheId, CotizacionDto cotDto){
		deleteCachedFile(cacheId, 
				() -> cotizacionFileName(cotDto.getSerie(), cotDto.getFolio()));
	}

	public static void deleteCachedPdf(int cacheId, String uuid){
		deleteCachedFile(cacheId, 
				() -> pdfFileName(uuid));
	}

	public static void deleteCachedPdfCopy(int cacheId, String uuid){
		deleteCachedFile(cacheId, 
				() -> pdfFileName(uuid));
	}

	public static void deleteCachedPdfAlt(int cacheId, String uuid){
		deleteCachedFile(cacheId, 
				() -> pdfFileName(uuid));
	}

	public static void deleteCachedPdfAltTwo(int cacheId, String uuid){
		deleteCachedFile(cacheId, 
				() -> pdfFileName(uuid));
	}

	public static void deleteAcusePdfCache(int cacheId, String ticketCode) {
		deleteCachedFile(cacheId, 
				() -> acuseCancelacionPdfName(ticketCode));
	}

	/**
	 * Goes through cacheDir, so the folder for cacheId is created if missing. An absent file means
	 * nothing is done, and a failed delete throws.
	 */
	private static void deleteCachedFile(int cacheId, Supplier<String> nameSupplier){
		File parentDir = cacheDir(Integer.toString(cacheId));
		File tempPdfFile = new File(parentDir, nameSupplier.get());		
		if(tempPdfFile.exists())
			if(!FileUtils.deleteQuietly(tempPdfFile))
				throw new RuntimeException("Error desconocido eliminar el archivo");
	}

	/**
	 * Returns null when the chooser yields null or the user declines to replace the file. A
	 * missing extension is appended after a case-insensitive check: with pdf, Report.PDF stays as
	 * it is and report becomes report.pdf. On consent, the existing file is deleted at once,
	 * before the caller writes anything. JOptionPane gives YES_OPTION and OK_OPTION the same
	 * value, so OK counts as consent.
	 */
	public static File confirmOverwriteTarget(final Window parentContainer, 
			final File mainWindow, String selectedFile, final String extension) {
		var targetFile = FileChooserHelper.chooseSaveFile(parentContainer, mainWindow, selectedFile);
		if(targetFile != null){
			if(extension != null)
				if(!targetFile.getName().toLowerCase().endsWith("." + extension))
					targetFile = new File(targetFile.getAbsolutePath() + "." + extension);
			if(targetFile.exists()){
				if(JOptionPane.showConfirmDialog(parentContainer, 
						"El archivo destino existe, ¿Desea reemplazarlo?", "Confirmación", 
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) 
						== JOptionPane.YES_OPTION) {
					if(!FileUtils.deleteQuietly(targetFile))
						throw new RuntimeException("Error desconocido eliminar el archivo");
				}else
					targetFile = null;
			}
		}
		return targetFile;
	}
	/**
	 * Loads the template through XDocReport with the Velocity engine and returns the generated
	 * document as bytes. Any failure is printed and rethrown as a RuntimeException. The input
	 * stream is closed in finally, and the in-memory output needs no closing.
	 */
	public static byte[] renderReport(File templateFile, Map<String, Object> data) {
		FileInputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			in = new FileInputStream(templateFile);
			IXDocReport report = XDocReportRegistry.getRegistry()
					.loadReport(in, TemplateEngineKind.Velocity);
			IContext context = report.createContext(data);
			// These entries are put after createContext has taken in data, so they win over keys
			// of the same name in data. Putting Class objects in the context lets templates call
			// their static methods.
			context.put("SU", StringUtils.class);
			context.put("NU", NumericUtils.class);
			context.put("FU", CfdiReportUtils.class);
			// FieldMethodizer receives the class by name, resolved at runtime, and exposes that
			// class's public static fields to templates.
			context.put("FUM", new FieldMethodizer("com.belnovio.cofac.utils.FuncUtils"));        
			context.put("FOU", new FieldMethodizer("com.belnovio.common.util.FormatUtils"));
			context.put("LDU", new FieldMethodizer("com.belnovio.common.util.LocalDateUtils"));
			context.put("ahora", new Date());
			context.put("now", LocalDateTime.now());
			out = new ByteArrayOutputStream();
			report.process(context, out);
		}catch(Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}finally {
			IOUtils.closeQuietly(in);
		}
		return out.toByteArray();
	}
}
