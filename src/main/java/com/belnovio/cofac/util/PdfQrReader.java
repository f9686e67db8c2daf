package com.belnovio.cofac.util;

import com.belnovio.cofac.util2.CatalogConstants;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectForm;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;

/**
 * Locates the SAT validation QR code among the images embedded in a PDF, using PDFBox.
 */
public class PdfQrReader {
    
    /**
     * Busca un código QR en todas las imágenes del documento pdf.
     *
     * @param pdfFile archivo pdf que contiene el código qr
     * @return el contenido del qr si se encuentra, de lo contrario lanza una excepción
     */
    public static String findQrCode(File pdfFile) {
        if (!pdfFile.exists()) {
            throw new RuntimeException("El archivo PDF no existe");
        }
        if (!pdfFile.canRead()) {
            throw new RuntimeException("El archivo PDF no se puede leer");
        }
        // Images arrive in hash-map order, not page order, so with several matching codes the one
        // returned need not be the first in the document. Codes without the validator prefix are
        // skipped.
        for (BufferedImage image : PdfQrReader.extractImages(pdfFile)) {
            String qrString = QrCodeHelper.decodeQrFromImage(image);
            if (qrString != null && StringUtils.startsWith(qrString,
                    "https://siat.sat.gob.mx/app/qr/faces/pages/mobile/validadorqr.jsf?D1=10")) {
                return qrString;
            }
        }
        throw new RuntimeException("No se encontró código QR en el archivo PDF");
    }
    
    /**
     * Extrae todas las images de un documento pdf dado.
     *
     * @param pdfFile archivo pdf
     * @return lista de imagenes
     */
    public static List<BufferedImage> extractImages(File pdfFile) {
        // Map de (etiqueta, imagen).
        Map<String, BufferedImage> images = new HashMap<>();
        // Images are keyed by XObject resource name plus an occurrence counter, so a name reused
        // on later pages or inside forms is decoded for each occurrence.
        PDDocument document = null;
        try {
            // Creamos el documento de pdfbox para poder operar en él.
            document = PDDocument.load(pdfFile);
            
            // Si el documento está protegido.
            if (document.isEncrypted()) {
                throw new RuntimeException("El archivo pdf está protegido con contraseña");
            }
            // Solicitamos permiso para extraer contenido.
            AccessPermission permission = document.getCurrentAccessPermission();
            // Si no se permite la extracción de contenido.
            if (!permission.canExtractContent()) {
                throw new RuntimeException("El documento no permite la extracción de imágenes");
            }
            // Obtenemos todas las paginas del documento.
            List<PDPage> allPages = document.getDocumentCatalog().getAllPages();
            for (PDPage page : allPages) {
                PDResources pdResources = page.getResources();
                collectImages(images, pdResources);
            }
            
        } catch (IOException ex) {
            // Load and read failures surface as RuntimeException, while errors on close are
            // ignored.
            throw new RuntimeException("Error al leer el archivo pdf: " + CatalogConstants.errorMessage(ex));
        } finally {
            if (document != null) try {
                document.close();
            } catch (IOException ex) {
            
            }
        }
        return images.entrySet()
            .stream()
            .map(item -> item.getValue())
            .collect(Collectors.toList());
    }
    
    /**
     * A null resources object is skipped. Form XObjects are searched recursively because their
     * images live in the form's own resources.
     */
    private static void collectImages(Map<String, BufferedImage> images, PDResources pdResources) {
        if (pdResources == null) {
            return;
        }
        Map<String, PDXObject> xobjects = pdResources.getXObjects();
        Set<String> key = xobjects.keySet();
        for (String k : key) {
            PDXObject xobject = xobjects.get(k);
            // An image that fails to decode is printed and skipped without aborting the scan.
            if (xobject instanceof PDXObjectImage) {
                String index = k + "#" + images.size();
                // Convertimos xobject a pdximage
                PDXObjectImage image = (PDXObjectImage) (Object) xobject;
                try {
                    images.put(index, image.getRGBImage());
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                continue;
            } else if (xobject instanceof PDXObjectForm) {
                // Los formularios pueden contener imágenes en sus propios recursos.
                collectImages(images, ((PDXObjectForm) (Object) xobject).getResources());
            }
        }
    }
}
