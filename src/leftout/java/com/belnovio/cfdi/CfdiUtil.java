package com.belnovio.cfdi;

import com.belnovio.aux.sat.cfd.PeriodoNominaService;
import com.belnovio.aux.sat.core.CajaFormatterHost;
import com.belnovio.aux.sat.core.LicenseManager;
import com.belnovio.aux.sat.core.TimbreFiscalDigital;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.parser.Tag;

/**
 * Static helpers that read and write CFDI and retenciones XML through jsoup's XML parser, and
 * build the cadena original by running version-specific XSLT files found under baseDir.
 */
public class CfdiUtil {

    public static final String xmlDeclaration = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    static {
        //Se registran estas etiquetas como autoclosed (que se cierra ella misma, espacio en medio)
        try {
            // Tag.register and the selfClosing field are reached by reflection. This runs at class
            // initialization, so every tag below is registered before any document is parsed or
            // built. If any step fails, the RuntimeException aborts class initialization and every
            // later use of CfdiUtil fails too.
            Class<?> tagClass = Class.forName("org.jsoup.parser.Tag");
            Method register = tagClass.getDeclaredMethod("register", Tag.class);
            Field field = tagClass.getDeclaredField("selfClosing");
            register.setAccessible(true);
            field.setAccessible(true);

            Tag tag;
            tag = Tag.valueOf("cfdi:Emisor");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("cfdi:Receptor");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("cfdi:DomicilioFiscal");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("cfdi:RegimenFiscal");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("cfdi:Domicilio");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("cfdi:ExpedidoEn");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("cfdi:Emisor");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("cfdi:Receptor");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("cfdi:Concepto");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("cfdi:Retencion");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("cfdi:Traslado");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("iedu:instEducativas");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("tfd:TimbreFiscalDigital");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("donat:Donatarias");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("implocal:RetencionesLocales");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("implocal:TrasladosLocales");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("nomina:Percepcion");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("nomina:Deduccion");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("nomina:Incapacidad");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("nomina:HorasExtra");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("nomina12:Emisor");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("nomina12:EntidadSNCF");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("nomina12:Receptor");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("nomina12:SubContratacion");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("nomina12:Percepcion");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("nomina12:AccionesOTitulos");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("nomina12:HorasExtra");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("nomina12:JubilacionPensionRetiro");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("nomina12:SeparacionIndemnizacion");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("nomina12:Deduccion");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("nomina12:OtroPago");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("nomina12:SubsidioAlEmpleo");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("nomina12:CompensacionSaldosAFavor");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("nomina12:Incapacidad");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("pago10:Pago");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("pago10:DoctoRelacionado");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("cce11:DescripcionesEspecificas");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("cce11:Domicilio");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("cce11:Mercancia");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("ine:INE");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("ine:Entidad");
            field.set(tag, true);
            register.invoke(null, tag);

            tag = Tag.valueOf("ine:Contabilidad");
            field.set(tag, true);
            register.invoke(null, tag);

            // These Method and Field objects come from getDeclared lookups, so resetting their
            // flags affects only these local references.
            register.setAccessible(false);
            field.setAccessible(false);
        } catch (Exception ex) {
            throw new RuntimeException("No se pudo asignar las etiquetas como selfClose: " + ex.getMessage());
        }
    }

    /**
     * Shared by all callers because it is static. XSLT file names are resolved against it, and the
     * default "./" means the process working directory. Set it before building any original
     * string.
     */
    private static String baseDir = "./";

    /**
     * Affects every later transform, since the field is static.
     */
    public static void setBaseDir(String baseDir) {
        com.belnovio.cfdi.CfdiUtil.baseDir = baseDir;
    }

    /**
     * Crear un objeto XML vacio el cual se utilizará para preparar un CFDI y posteriormente generar un archivo
     *
     * @return objeto tipo Document el cual extiende de Element, esto es, se compone de tags XML
     * @see org.jsoup.nodes.Element
     */
    public static Document createXmlDocument() {
        // Parsing only the declaration yields a document whose first node is the XML declaration.
        // Writers append the root after it, and toString emits the declaration first.
        Document doc = Jsoup.parse(xmlDeclaration, "", Parser.xmlParser());
        // Two-space indentation and UTF-8 apply to every toString of this document, including the
        // text transformWithXslt feeds to the XSLT.
        doc.outputSettings().indentAmount(2);
        doc.outputSettings().charset("UTF-8");
        return doc;
    }

    /**
     * Crea un nuevo objeto Document con el contenido XML dado como parametro
     */
    public static Document parseXmlString(String xmlStr) {
        // Same output settings as createXmlDocument, so parsed and created documents serialize
        // alike.
        Document doc = Jsoup.parse(xmlStr, "", Parser.xmlParser());
        doc.outputSettings().indentAmount(2);
        doc.outputSettings().charset("UTF-8");
        return doc;
    }

    public static Document parseXmlFile(File xmlFile) {
        InputStream ins = null;
        try {
            // The whole file is read into memory and decoded as UTF-8, whatever encoding it
            // declares. Output settings stay at jsoup defaults here.
            byte[] xmlBytes = FileUtils.readFileToByteArray(xmlFile);
            ins = new ByteArrayInputStream(xmlBytes);
            return Jsoup.parse(ins, "UTF-8", "", Parser.xmlParser());
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(ins);
        }
    }

    /**
     * Utilidad para leer un comprobante desde un archivo (el cual se convierte en un stream)
     *
     * @param comprobante archivo que contiene la información del compobante de donde se leerá
     * @return componente generado con la información del comprobante
     */
    public static LicenseManager readCfdi(File comprobante) {
        // The stream is closed here. An IOException has its stack trace printed and is rethrown as
        // an unchecked RuntimeException.
        try (InputStream ins = FileUtils.openInputStream(comprobante)) {
            return readCfdi(ins);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Lectura de la información de un CFDI contenida en una cadena de texto (xml)
     *
     * @param comprobante cadena del CFDI
     * @return objecto instanciado de la clase LicenseManager
     */
    public static LicenseManager readCfdi(String comprobante) {
        // Encoded as UTF-8 to match the UTF-8 decoding in readCfdi(InputStream). A null string
        // throws NullPointerException.
        return readCfdi(comprobante.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lectura de la información de un CFDI contenida en un arreglo de bytes
     *
     * @param comprobante arreglo de bytes con la información del CFDI
     * @return objecto instanciado de la clase LicenseManager
     */
    public static LicenseManager readCfdi(byte[] comprobante) {
        try (InputStream ins = new ByteArrayInputStream(comprobante)) {
            return readCfdi(ins);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Utilidad para leer un comprobante desde un stream
     *
     * @param ins stream que contiene la información del compobante
     * @return componente generado con la información del comprobante
     */
    public static LicenseManager readCfdi(InputStream ins) {
        // The caller owns the stream and must close it. A namespaced cfdi:Comprobante is tried
        // first and dispatched on its version (3.2, 3.3 or 4.0). Only when it is absent is an
        // un-prefixed Comprobante accepted, and only as version 2.2. Any other version, or neither
        // element, throws RuntimeException.
        try {
            Document comprobante = Jsoup.parse(ins, "UTF-8", "", Parser.xmlParser());
            // "cfdi|Comprobante" is jsoup selector syntax for the element named cfdi:Comprobante.
            // Only the first match is read.
            Element element = comprobante.select("cfdi|Comprobante").first();
            if (element != null) {
                String version = element.attr("version");
                if ("3.2".equals(version)) {
                    return new com.belnovio.aux.sat.cfdi.v32.Cfdi32Reader().read(element);
                } else if ("3.3".equals(version)) {
                    return new com.belnovio.aux.sat.cfdi.v33.Cfdi33Reader().read(element);
                } else if ("4.0".equals(version)) {
                    return new com.belnovio.aux.sat.cfdi.v40.Cfdi40Reader().read(element);
                } else {
                    throw new RuntimeException("La version del CFDI no es soportada: " + version);
                }
            } else {
                element = comprobante.select("Comprobante").first();
                if (element != null) {
                    if ("2.2".equals(element.attr("version"))) {
                        return new PeriodoNominaService().read(element);
                    } else {
                        throw new RuntimeException("La version del CFD no es soportada: " + element.attr("version"));
                    }
                } else {
                    throw new RuntimeException("El XML no es un comprobante fiscal");
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Genera un archivo temporal (File) en disco con la informacion del CFDI
     *
     * @param comprobante componente que contiene la información del CFDI
     * @return referencia al archivo creado
     */
    public static File writeCfdiToTempFile(LicenseManager comprobante) {
        // The file lives in the default temp directory and is deleted when the JVM exits, so copy
        // it if it must persist. It is created before writeTo runs, so a failing writer leaves an
        // empty file until exit.
        try {
            Document doc = createXmlDocument();
            File tempFile = File.createTempFile("comp", ".xml");
            tempFile.deleteOnExit();
            comprobante.writeTo(doc);
            // Written as UTF-8 to match the declaration from createXmlDocument.
            FileUtils.write(tempFile, doc.toString(), "UTF-8");
            return tempFile;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Genera un xml string del componente CFDI y se retorna
     *
     * @param comprobante objecto que contiene la información del comprobante
     * @return cadena con el xml String del componente
     */
    public static String cfdiToString(LicenseManager comprobante) {
        // The result starts with the UTF-8 XML declaration and is indented by two spaces.
        Document doc = createXmlDocument();
        comprobante.writeTo(doc);
        return doc.toString();
    }

    /**
     * Utilidad para leer un comprobante de Retenciones e informacion de pagos desde un archivo
     *
     * @param comprobante archivo que contiene la información del compobante
     * @return componente generado con la información del comprobante de retenciones
     */
    public static CajaFormatterHost readRetenciones(File comprobante) {
        // The stream is closed here, and IOException is wrapped as in readCfdi(File).
        try (InputStream ins = FileUtils.openInputStream(comprobante)) {
            return readRetenciones(ins);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Utilidad para leer un comprobante de Retenciones e Inf. de Pagos desde una cadena de texto
     *
     * @param comprobante cadena de texto que contiene la información del compobante
     * @return componente generado con la información del comprobante de retenciones
     */
    public static CajaFormatterHost readRetenciones(String comprobante) {
        // Encoded as UTF-8 to match the decoding in readRetenciones(InputStream).
        return readRetenciones(comprobante.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Utilidad para leer un comprobante de Retenciones e Inf. de Pagos desde un arreglo de bytes
     *
     * @param comprobante arreglo de bytes que contiene la información del compobante
     * @return componente generado con la información del comprobante de retenciones
     */
    public static CajaFormatterHost readRetenciones(byte[] comprobante) {
        try (InputStream ins = new ByteArrayInputStream(comprobante)) {
            return readRetenciones(ins);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Utilidad para leer un comprobante de Retenciones e Inf. de Pagos desde un stream
     *
     * @param ins stream que contiene la información del compobante
     * @return componente generado con la información del comprobante de retenciones
     */
    public static CajaFormatterHost readRetenciones(InputStream ins) {
        // The caller owns the stream and must close it. Only a retenciones:Retenciones element of
        // version 1.0 or 2.0 is accepted; anything else throws RuntimeException.
        try {
            Document comprobante = Jsoup.parse(ins, "UTF-8", "", Parser.xmlParser());
            Element element = comprobante.select("retenciones|Retenciones").first();
            if (element != null) {
                String version = element.attr("version");
                if ("1.0".equals(version)) {
                    return new com.belnovio.aux.sat.retenciones.v10.Retenciones10Reader().read(element);
                } else if ("2.0".equals(version)) {
                    return new com.belnovio.aux.sat.retenciones.v20.Retenciones20Reader().read(element);
                } else {
                    throw new RuntimeException("La versión del Comprobante de Retenciones e Inf de Pagos no es soportada: " + version);
                }
            } else {
                throw new RuntimeException("El XML no es un comprobante fiscal de retenciones o información de pagos");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Genera un archivo / file a disco con el contenido de CFDI
     *
     * @param comprobante objecto que contiene informacion del comprobante
     * @return objecto tipo File con la referencia al archivo generado en disco
     */
    public static File writeRetencionesToTempFile(CajaFormatterHost comprobante) {
        try {
            Document doc = createXmlDocument();
            // Same lifetime as in writeCfdiToTempFile: default temp directory, deleted at JVM
            // exit, created before writeTo.
            File tempFile = File.createTempFile("comp_ret", ".xml");
            tempFile.deleteOnExit();
            comprobante.writeTo(doc);
            FileUtils.write(tempFile, doc.toString(), "UTF-8");
            return tempFile;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Genera un xml string para el CFDI de Retenciones e Inf. de Pagos
     *
     * @param comprobante objecto que contiene la información del comprobante
     * @return cadena con el xml String del componente
     */
    public static String retencionesToString(CajaFormatterHost comprobante) {
        Document doc = createXmlDocument();
        comprobante.writeTo(doc);
        return doc.toString();
    }

    //cadena original

    /**
     * Método  para generar la cadena original en el CFDI con los archivos XSLT correspondientes
     * con respecto a la versión 3.2, 3.3 o 4.0.
     *
     * @param comprobante archivo con el CFDI xml timbrado
     * @return La cadena original si el CFDI es válido
     */
    public static String buildCfdiOriginalString(File comprobante) {
        // The XSLT sees jsoup's re-serialization of the parsed file, not the original bytes. The
        // broad catch also wraps the version and missing-element RuntimeExceptions thrown here, so
        // callers find those as the cause.
        try (InputStream ins = new BufferedInputStream(FileUtils.openInputStream(comprobante))) {
            Document xml = Jsoup.parse(ins, "UTF-8", "", Parser.xmlParser());
            String xsltFilename = null;
            Element element = xml.select("cfdi|Comprobante").first();
            if (element != null) {
                if ("3.2".equals(element.attr("version"))) {
                    xsltFilename = "cadenaoriginal_3_2.xslt";
                } else if ("3.3".equals(element.attr("version"))) {
                    xsltFilename = "cadenaoriginal_3_3.xslt";
                } else if ("4.0".equals(element.attr("version"))) {
                    xsltFilename = "cadenaoriginal_4_0.xslt";
                } else {
                    throw new RuntimeException("La versión del CFDI no es soportada: " + element.attr("version"));
                }
                return com.belnovio.cfdi.CfdiUtil.transformWithXslt(xml, xsltFilename);
            } else {
                throw new RuntimeException("El objeto xml no contiene el elemento comprobante para generar la cadena original");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Método  para generar la cadena original en el CFDI con los archivos XSLT correspondientes
     * con respecto a la versión 3.2, 3.3 o 4.0.
     *
     * @param comprobante objeto
     * @return La cadena original si el CFDI es válido
     */
    public static String buildCfdiOriginalString(LicenseManager comprobante) {
        // The stylesheet follows getVersion() of the object, not any attribute of the written XML.
        String xsltFilename;
        if ("3.2".equals(comprobante.getVersion())) {
            xsltFilename = "cadenaoriginal_3_2.xslt";
        } else if ("3.3".equals(comprobante.getVersion())) {
            xsltFilename = "cadenaoriginal_3_3.xslt";
        } else if ("4.0".equals(comprobante.getVersion())) {
            xsltFilename = "cadenaoriginal_4_0.xslt";
        } else {
            throw new RuntimeException("La versión del CFDI no es soportada: " + comprobante.getVersion());
        }
        Document xml = createXmlDocument();
        comprobante.writeTo(xml);
        // Assumes writeTo produced a cfdi:Comprobante element. Otherwise compEl is null and the
        // next line throws NullPointerException.
        Element compEl = xml.select("cfdi|Comprobante").first();
        // attr with false removes the boolean attribute, so xsi:schemaLocation is not part of the
        // XSLT input.
        if (compEl.attributes().hasKey("xsi:schemaLocation")) {
            compEl.attr("xsi:schemaLocation", false);
        }
        return transformWithXslt(xml, xsltFilename);
    }

    /**
     * Picks the stylesheet from the TFD version (1.0 or 1.1) and transforms only the standalone
     * TFD element written by the object.
     */
    public static String buildTfdOriginalString(TimbreFiscalDigital tfd) {
        //En el caso del TFD, la cadena original se construye directamente con el Xslt
        //Sin considerar la version del CFDI
        String xsltFilename;
        if ("1.0".equals(tfd.getVersion())) {
            xsltFilename = "cadenaoriginal_TFD_1_0.xslt";
        } else if ("1.1".equals(tfd.getVersion())) {
            xsltFilename = "cadenaoriginal_TFD_1_1.xslt";
        } else {
            throw new RuntimeException("La versión del TFD no es soportada: " + tfd.getVersion());
        }
        Document xml = createXmlDocument();
        tfd.writeTo(xml);
        // Assumes writeTo emitted tfd:TimbreFiscalDigital; otherwise tfdEle is null.
        Element tfdEle = xml.select("tfd|TimbreFiscalDigital").first();
        //Sin considerar el schemaLocation
        if (!tfdEle.attributes().hasKey("xmlns:tfd")) {
            tfdEle.attr("xmlns:tfd", "http://www.sat.gob.mx/TimbreFiscalDigital");
        }
        if (tfdEle.attributes().hasKey("xsi:schemaLocation")) {
            tfdEle.attr("xsi:schemaLocation", false);
        }
        return transformWithXslt(xml, xsltFilename);
    }

    /**
     * Método  para generar la cadena original en un CFDI de Retenciones con los archivos XSLT correspondientes
     * con respecto a la versión 1.0 y 2.0
     *
     * @param comprobante - File
     * @return La cadena original si el CFDI es válido
     */
    public static String buildRetencionesOriginalString(File comprobante) {
        // Same flow as buildCfdiOriginalString(File). Version 1.0 maps to retenciones.xslt and 2.0
        // to retenciones2.xslt, and the transform runs on jsoup's re-serialization.
        try (InputStream ins = new BufferedInputStream(FileUtils.openInputStream(comprobante))) {
            Document xml = Jsoup.parse(ins, "UTF-8", "", Parser.xmlParser());
            String xsltFilename;
            Element element = xml.select("retenciones|Retenciones").first();
            if (element != null) {
                if ("1.0".equals(element.attr("version"))) {
                    xsltFilename = "retenciones.xslt";
                } else if ("2.0".equals(element.attr("version"))) {
                    xsltFilename = "retenciones2.xslt";
                } else {
                    throw new RuntimeException("La versión del CFDI de Retenciones no es soportada: " + element.attr("version"));
                }
                return transformWithXslt(xml, xsltFilename);
            } else {
                throw new RuntimeException("El objeto xml para el CFDI de Retenciones no existe en la generación de la cadena original");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Método  para generar la cadena original en un CFDI de Retenciones con los archivos XSLT correspondientes
     * con respecto a la versión 1.0 y 2.0
     *
     * @param comprobante objeto CajaFormatterHost
     * @return La cadena original si el CFDI es válido
     */
    public static String buildRetencionesOriginalString(CajaFormatterHost comprobante) {
        // Unlike the File variant, failures are wrapped without printing a stack trace. rets is
        // assumed non-null after writeTo.
        try {
            String xsltFilename;
            if ("1.0".equals(comprobante.getVersion())) {
                xsltFilename = "retenciones.xslt";
            } else if ("2.0".equals(comprobante.getVersion())) {
                xsltFilename = "retenciones2.xslt";
            } else {
                throw new RuntimeException("La versión del CFDI de Retenciones no es soportada: " + comprobante.getVersion());
            }
            Document xml = createXmlDocument();
            comprobante.writeTo(xml);
            Element rets = xml.select("retenciones|Retenciones").first();
            if (rets.attributes().hasKey("xsi:schemaLocation")) {
                rets.attr("xsi:schemaLocation", false);
            }
            return transformWithXslt(xml, xsltFilename);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Serializes the document first, so its output settings (indentation, charset) shape the XSLT
     * input. A new TransformerFactory and compiled stylesheet are created on every call.
     */
    private static String transformWithXslt(final Document xml, final String xsltFilename) {
        try (InputStream fileIns = IOUtils.toInputStream(xml.toString(), "UTF-8");
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            // A File-based source gives the stylesheet a system id, so relative imports inside it
            // resolve next to the XSLT file under baseDir.
            StreamSource xsltSrc = new StreamSource(new File(baseDir, xsltFilename));
            StreamSource fileSrc = new StreamSource(fileIns);
            TransformerFactory factory = TransformerFactory.newInstance();
            try {
                //No se permite cargar DTD externos desde el XML de entrada
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            } catch (IllegalArgumentException ignored) {
                //El procesador XSLT no soporta el atributo
            }
            factory
                    .newTransformer(xsltSrc)
                    .transform(fileSrc, new StreamResult(byteArrayOutputStream));
            return byteArrayOutputStream.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
