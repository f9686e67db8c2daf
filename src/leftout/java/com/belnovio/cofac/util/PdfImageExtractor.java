package com.belnovio.cofac.util;

import com.belnovio.cofac.accounting2.MonthNames;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectForm;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;

public class PdfImageExtractor {

	@SuppressWarnings("unchecked")
	public static List<BufferedImage> extractImages(File file) {
		List<BufferedImage> images = new ArrayList<>();
		PDDocument document = null;
		try {
			document = PDDocument.load(file);
			if (document.isEncrypted()) {
				throw new RuntimeException("El archivo pdf está protegido con contraseña");
			}
			// This check runs only after the encryption check has already rejected
			// password-protected files.
			AccessPermission ap = document.getCurrentAccessPermission();
			if (!ap.canExtractContent()) {
				throw new RuntimeException("El documento no permite la extracción de imágenes");
			}
			PDDocumentCatalog catalog = document.getDocumentCatalog();
			List<PDPage> tree = (List<PDPage>) catalog.getAllPages();
			for (PDPage page : tree) {
				PDResources resources = page.getResources();
				images.addAll(extractImagesFromResources(resources));
			}
		} catch (IOException e) {
			throw new RuntimeException("Error al leer el archivo pdf: " + MonthNames.describe(e));
		} finally {
			// Closing in finally releases the document even when a permission check throws. A
			// failure while closing is swallowed so it cannot replace the exception already in
			// flight.
			if (document != null) {
				try {
					document.close();
				} catch (IOException ignore) {

				}
			}
		}
		return images;
	}

	private static List<BufferedImage> extractImagesFromResources(PDResources resources) {
		if (resources == null) {
			// A page or form with no resources adds nothing. The caller only passes this list to
			// addAll, so an immutable empty list is enough.
			return Collections.EMPTY_LIST;
		}
		Map<String, PDXObject> map = resources.getXObjects();
		List<BufferedImage> images = new ArrayList<>();
		for (Iterator<String> contentIterator = map.keySet().iterator(); contentIterator.hasNext(); ) {
			PDXObject obj = map.get(contentIterator.next());
			if (obj instanceof PDXObjectImage) {
				PDXObjectImage image = (PDXObjectImage) obj;
				try {
					// An image that fails to decode is printed and skipped, so the result can hold
					// fewer images than the PDF references.
					BufferedImage rgbImage = image.getRGBImage();
					images.add(rgbImage);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (obj instanceof PDXObjectForm) {
				PDXObjectForm form = (PDXObjectForm) obj;
				images.addAll(extractImagesFromResources(form.getResources()));
			}
		}
		return images;
	}

	/**
	 * Convierte cierto archivo en un URI <i>file:///</i>.<br/>
	 * El caracter <i>'\'</i> se convierte en '/' evitando duplicados.<br/>
	 * Ejemplo: <i>file:///C:/data/global/favicon.png</i>
	 *
	 * @param file Archivo origen.
	 * @return El URI del archivo, o cadena vacía si <code>file</code> es <b>null</b>.
	 */
	public static String toFileUri(File file) {
		StringBuilder b = new StringBuilder();
		if (file != null) {
			b.append("file:///");
			boolean barra = false;
			for (char c : file.getAbsolutePath().toCharArray()) {
				if ('\\' == c) {
					if (!barra) {
						barra = true;
						b.append("/");
					}
				} else {
					b.append(c);
					if (barra) {
						barra = false;
					}
				}
			}
		}
		return b.toString();
	}
}
