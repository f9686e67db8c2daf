/*
 * Converts between XML text and the program's fiscal document models, and derives each document's
 * cadena original text through XSLT. Reading goes through jsoup's XML parser: each read method
 * finds the root element, checks its version attribute and hands the element to the matching model
 * class. Each write method has the model fill a fresh document from newDocument and then
 * serializes that document. The cadenaOriginal methods pick a stylesheet name by version and pass
 * the document to applyXslt, which loads that stylesheet from the shared baseDir. The static
 * initializer must succeed before any of this runs, since it changes jsoup's shared tag
 * definitions for the listed element names.
 */
package com.belnovio.certs;

import com.belnovio.aux.base.InvoiceNode;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.aux.base.VersionedComplement;
import com.belnovio.cfdi.nodos.ComprobanteCfd22;
import com.belnovio.cfdi.complemento.ComprobanteCFDI32;
import com.belnovio.aux.auX.aUX.retenciones.RetencionesXml;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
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

/**
 * All members are static, and the only mutable state is baseDir, which every stylesheet lookup
 * shares.
 */
public class CfdiXml {

    /**
     * Seed text for newDocument. Parsing it makes a UTF-8 XML declaration the first node of each
     * new document, so every toXmlString result starts with it.
     */
    public final static String xmlDeclaration = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * Directory that applyXslt resolves stylesheet file names against. It starts as "./" (the
     * process working directory) and is changed only by setBaseDir; as a plain static field, any
     * change affects every later transform in the process.
     */
    private static String baseDir;
    static {
        // Registra por reflexión las etiquetas que deben escribirse como selfClosing
        try {
            Class jsoupTag = Class.forName("org.jsoup.parser.Tag");
            // Tag's register method and selfClosing field are not public, so they are reached by
            // reflection. If either is absent from the jsoup on the classpath, the catch below
            // fails class initialization.
            Method register = jsoupTag.getDeclaredMethod("register", org.jsoup.parser.Tag.class);
            Field isSelfClosing = jsoupTag.getDeclaredField("selfClosing");
            register.setAccessible(true);
            isSelfClosing.setAccessible(true);
            // Each block repeats the same three steps: get the Tag for a prefixed name with
            // valueOf, set its selfClosing flag, then pass it to the static register method
            // (receiver null) so the flagged instance is the one stored for that name.
            org.jsoup.parser.Tag cfdiEmisor = org.jsoup.parser.Tag.valueOf("cfdi:Emisor");
            isSelfClosing.set(cfdiEmisor, true);
            register.invoke(null, cfdiEmisor);
            org.jsoup.parser.Tag cfdiReceptor = org.jsoup.parser.Tag.valueOf("cfdi:Receptor");
            isSelfClosing.set(cfdiReceptor, true);
            register.invoke(null, cfdiReceptor);
            org.jsoup.parser.Tag cfdiDomicilioFiscal = org.jsoup.parser.Tag.valueOf("cfdi:DomicilioFiscal");
            isSelfClosing.set(cfdiDomicilioFiscal, true);
            register.invoke(null, cfdiDomicilioFiscal);
            org.jsoup.parser.Tag cfdiRegimenFiscal = org.jsoup.parser.Tag.valueOf("cfdi:RegimenFiscal");
            isSelfClosing.set(cfdiRegimenFiscal, true);
            register.invoke(null, cfdiRegimenFiscal);
            org.jsoup.parser.Tag cfdiDomicilio = org.jsoup.parser.Tag.valueOf("cfdi:Domicilio");
            isSelfClosing.set(cfdiDomicilio, true);
            register.invoke(null, cfdiDomicilio);
            org.jsoup.parser.Tag cfdiExpedidoEn = org.jsoup.parser.Tag.valueOf("cfdi:ExpedidoEn");
            isSelfClosing.set(cfdiExpedidoEn, true);
            register.invoke(null, cfdiExpedidoEn);
            org.jsoup.parser.Tag cfdiEmisor32 = org.jsoup.parser.Tag.valueOf("cfdi:Emisor");
            isSelfClosing.set(cfdiEmisor32, true);
            register.invoke(null, cfdiEmisor32);
            org.jsoup.parser.Tag cfdiReceptor32 = org.jsoup.parser.Tag.valueOf("cfdi:Receptor");
            isSelfClosing.set(cfdiReceptor32, true);
            register.invoke(null, cfdiReceptor32);
            org.jsoup.parser.Tag cfdiConcepto32 = org.jsoup.parser.Tag.valueOf("cfdi:Concepto");
            isSelfClosing.set(cfdiConcepto32, true);
            register.invoke(null, cfdiConcepto32);
            org.jsoup.parser.Tag cfdiRetencion32 = org.jsoup.parser.Tag.valueOf("cfdi:Retencion");
            isSelfClosing.set(cfdiRetencion32, true);
            register.invoke(null, cfdiRetencion32);
            org.jsoup.parser.Tag cfdiTraslado32 = org.jsoup.parser.Tag.valueOf("cfdi:Traslado");
            isSelfClosing.set(cfdiTraslado32, true);
            register.invoke(null, cfdiTraslado32);
            // Complement elements follow, grouped by namespace prefix. To make another element
            // self-closing, repeat the same valueOf, set and register triple.
            org.jsoup.parser.Tag iedu = org.jsoup.parser.Tag.valueOf("iedu:instEducativas");
            isSelfClosing.set(iedu, true);
            register.invoke(null, iedu);
            org.jsoup.parser.Tag tfd = org.jsoup.parser.Tag.valueOf("tfd:TimbreFiscalDigital");
            isSelfClosing.set(tfd, true);
            register.invoke(null, tfd);
            org.jsoup.parser.Tag donat = org.jsoup.parser.Tag.valueOf("donat:Donatarias");
            isSelfClosing.set(donat, true);
            register.invoke(null, donat);
            org.jsoup.parser.Tag implocalRetencionesLocales = org.jsoup.parser.Tag.valueOf("implocal:RetencionesLocales");
            isSelfClosing.set(implocalRetencionesLocales, true);
            register.invoke(null, implocalRetencionesLocales);
            org.jsoup.parser.Tag implocalTrasladosLocales = org.jsoup.parser.Tag.valueOf("implocal:TrasladosLocales");
            isSelfClosing.set(implocalTrasladosLocales, true);
            register.invoke(null, implocalTrasladosLocales);
            org.jsoup.parser.Tag nominaPercepcion = org.jsoup.parser.Tag.valueOf("nomina:Percepcion");
            isSelfClosing.set(nominaPercepcion, true);
            register.invoke(null, nominaPercepcion);
            org.jsoup.parser.Tag nominaDeduccion = org.jsoup.parser.Tag.valueOf("nomina:Deduccion");
            isSelfClosing.set(nominaDeduccion, true);
            register.invoke(null, nominaDeduccion);
            org.jsoup.parser.Tag nominaIncapacidad = org.jsoup.parser.Tag.valueOf("nomina:Incapacidad");
            isSelfClosing.set(nominaIncapacidad, true);
            register.invoke(null, nominaIncapacidad);
            org.jsoup.parser.Tag nominaHorasExtra = org.jsoup.parser.Tag.valueOf("nomina:HorasExtra");
            isSelfClosing.set(nominaHorasExtra, true);
            register.invoke(null, nominaHorasExtra);
            org.jsoup.parser.Tag nomina12Emisor = org.jsoup.parser.Tag.valueOf("nomina12:Emisor");
            isSelfClosing.set(nomina12Emisor, true);
            register.invoke(null, nomina12Emisor);
            org.jsoup.parser.Tag nomina12EntidadSNCF = org.jsoup.parser.Tag.valueOf("nomina12:EntidadSNCF");
            isSelfClosing.set(nomina12EntidadSNCF, true);
            register.invoke(null, nomina12EntidadSNCF);
            org.jsoup.parser.Tag nomina12Receptor = org.jsoup.parser.Tag.valueOf("nomina12:Receptor");
            isSelfClosing.set(nomina12Receptor, true);
            register.invoke(null, nomina12Receptor);
            org.jsoup.parser.Tag nomina12SubContratacion = org.jsoup.parser.Tag.valueOf("nomina12:SubContratacion");
            isSelfClosing.set(nomina12SubContratacion, true);
            register.invoke(null, nomina12SubContratacion);
            org.jsoup.parser.Tag nomina12Percepcion = org.jsoup.parser.Tag.valueOf("nomina12:Percepcion");
            isSelfClosing.set(nomina12Percepcion, true);
            register.invoke(null, nomina12Percepcion);
            org.jsoup.parser.Tag nomina12AccionesOTitulos = org.jsoup.parser.Tag.valueOf("nomina12:AccionesOTitulos");
            isSelfClosing.set(nomina12AccionesOTitulos, true);
            register.invoke(null, nomina12AccionesOTitulos);
            org.jsoup.parser.Tag nomina12HorasExtra = org.jsoup.parser.Tag.valueOf("nomina12:HorasExtra");
            isSelfClosing.set(nomina12HorasExtra, true);
            register.invoke(null, nomina12HorasExtra);
            org.jsoup.parser.Tag nomina12JubilacionPensionRetiro = org.jsoup.parser.Tag.valueOf("nomina12:JubilacionPensionRetiro");
            isSelfClosing.set(nomina12JubilacionPensionRetiro, true);
            register.invoke(null, nomina12JubilacionPensionRetiro);
            org.jsoup.parser.Tag nomina12SeparacionIndemnizacion = org.jsoup.parser.Tag.valueOf("nomina12:SeparacionIndemnizacion");
            isSelfClosing.set(nomina12SeparacionIndemnizacion, true);
            register.invoke(null, nomina12SeparacionIndemnizacion);
            org.jsoup.parser.Tag nomina12Deduccion = org.jsoup.parser.Tag.valueOf("nomina12:Deduccion");
            isSelfClosing.set(nomina12Deduccion, true);
            register.invoke(null, nomina12Deduccion);
            org.jsoup.parser.Tag nomina12OtroPago = org.jsoup.parser.Tag.valueOf("nomina12:OtroPago");
            isSelfClosing.set(nomina12OtroPago, true);
            register.invoke(null, nomina12OtroPago);
            org.jsoup.parser.Tag nomina12SubsidioAlEmpleo = org.jsoup.parser.Tag.valueOf("nomina12:SubsidioAlEmpleo");
            isSelfClosing.set(nomina12SubsidioAlEmpleo, true);
            register.invoke(null, nomina12SubsidioAlEmpleo);
            org.jsoup.parser.Tag nomina12CompensacionSaldosAFavor = org.jsoup.parser.Tag.valueOf("nomina12:CompensacionSaldosAFavor");
            isSelfClosing.set(nomina12CompensacionSaldosAFavor, true);
            register.invoke(null, nomina12CompensacionSaldosAFavor);
            org.jsoup.parser.Tag nomina12Incapacidad = org.jsoup.parser.Tag.valueOf("nomina12:Incapacidad");
            isSelfClosing.set(nomina12Incapacidad, true);
            register.invoke(null, nomina12Incapacidad);
            org.jsoup.parser.Tag pago10Pago = org.jsoup.parser.Tag.valueOf("pago10:Pago");
            isSelfClosing.set(pago10Pago, true);
            register.invoke(null, pago10Pago);
            org.jsoup.parser.Tag pago10DoctoRelacionado = org.jsoup.parser.Tag.valueOf("pago10:DoctoRelacionado");
            isSelfClosing.set(pago10DoctoRelacionado, true);
            register.invoke(null, pago10DoctoRelacionado);
            org.jsoup.parser.Tag cceDescripcionesEspecificas = org.jsoup.parser.Tag.valueOf("cce11:DescripcionesEspecificas");
            isSelfClosing.set(cceDescripcionesEspecificas, true);
            register.invoke(null, cceDescripcionesEspecificas);
            org.jsoup.parser.Tag cceDomicilio = org.jsoup.parser.Tag.valueOf("cce11:Domicilio");
            isSelfClosing.set(cceDomicilio, true);
            register.invoke(null, cceDomicilio);
            org.jsoup.parser.Tag cceMercancia = org.jsoup.parser.Tag.valueOf("cce11:Mercancia");
            isSelfClosing.set(cceMercancia, true);
            register.invoke(null, cceMercancia);
            org.jsoup.parser.Tag ineINE = org.jsoup.parser.Tag.valueOf("ine:INE");
            isSelfClosing.set(ineINE, true);
            register.invoke(null, ineINE);
            org.jsoup.parser.Tag ineEntidad = org.jsoup.parser.Tag.valueOf("ine:Entidad");
            isSelfClosing.set(ineEntidad, true);
            register.invoke(null, ineEntidad);
            org.jsoup.parser.Tag ineContabilidad = org.jsoup.parser.Tag.valueOf("ine:Contabilidad");
            isSelfClosing.set(ineContabilidad, true);
            register.invoke(null, ineContabilidad);

            // Resets only the accessibility flag of these two reflective handles; the registered
            // tags keep selfClosing set.
            register.setAccessible(false);
            isSelfClosing.setAccessible(false);
        } catch (Exception e) {
            // Thrown from a static initializer, this surfaces as ExceptionInInitializerError on
            // first use, and later uses of the class fail with NoClassDefFoundError. Only the
            // cause's message is kept, not the cause itself.
            throw new RuntimeException("No se pudo asignar las etiquetas como selfClose: "+e.getMessage());
        }
        // Reached only when every registration above succeeded.
        baseDir = "./";
    }

    /**
     * Replaces the stylesheet directory for all later applyXslt calls in the process. The value is
     * the parent in new File(baseDir, name), so null makes stylesheet names resolve as given.
     */
    public static void setBaseDir( String baseDir ) {
        CfdiXml.baseDir = baseDir;
    }

    /**
     * Starts from the declaration alone so that model writeXml methods append the root after it.
     * The 2-space indent and UTF-8 charset set here shape the text that toXmlString and applyXslt
     * produce.
     */
    public static Document newDocument() {
        Document doc = Jsoup
            .parse(xmlDeclaration, "", Parser.xmlParser());
        doc.outputSettings().indentAmount(2);
        doc.outputSettings().charset("UTF-8");
        return doc;
    }

    /**
     * Applies the same output settings as newDocument, but the content comes from docXml instead
     * of the bare declaration.
     */
    public static Document parseXml(String docXml) {
        Document doc = Jsoup
            .parse(docXml, "", Parser.xmlParser());
        doc.outputSettings().indentAmount(2);
        doc.outputSettings().charset("UTF-8");
        return doc;
    }

    /**
     * parseStream's finally block closes the stream opened here. A missing file raises
     * FileNotFoundException, an IOException, which is printed and rethrown unchecked.
     */
    public static Document parseFile(File file) {
        try {
            return parseStream(new FileInputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    /**
     * Always closes the stream, on success or failure, so callers must not reuse it. Unlike
     * parseXml, it does not set indent or charset output settings.
     */
    public static Document parseStream( InputStream stream ) {
        try {
            return Jsoup.parse(stream, "UTF-8", "", Parser.xmlParser());
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Opens and closes the file around the stream overload. An IOException from opening or closing
     * is printed and wrapped, while RuntimeExceptions from parsing and version dispatch pass
     * through unchanged.
     */
    public static NodeAccessors readCfdi(File file) {
        try (InputStream inputStream = FileUtils.openInputStream(file)) {
            return readCfdi(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Encodes to UTF-8 so the bytes match the charset the stream overload parses with; a null
     * xmlContent throws NullPointerException.
     */
    public static NodeAccessors readCfdi(String xmlContent){
        return readCfdi( xmlContent.getBytes(StandardCharsets.UTF_8) );
    }

    public static NodeAccessors readCfdi(byte[] byteContent){
        try ( InputStream inputStream = new ByteArrayInputStream(byteContent) ){
            return readCfdi(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Does not close inputStream; the caller owns it. The selector cfdi|Comprobante matches an
     * element named cfdi:Comprobante, and its version attribute picks the model. For example,
     * version="4.0" goes to the impuestos Comprobante through fromElement, while an absent
     * attribute reads as "" and ends in the unsupported-version exception.
     */
    public static NodeAccessors readCfdi(InputStream inputStream){
        try {
            Document document = Jsoup.parse(inputStream, "UTF-8", "", Parser.xmlParser());
            // first() returns the first match in document order, so only one Comprobante is read
            // even if several are present.
            Element compNode = document.select("cfdi|Comprobante").first();
            if(compNode != null) {
                final String version = compNode.attr("version");
                if( "3.2".equals(version) )
                    return new ComprobanteCFDI32().parse(compNode);
                else if( "3.3".equals(version) )
                    return new com.belnovio.aux.auX.AUx.taxes.Comprobante().readFrom(compNode);
                else if( "4.0".equals(version) )
                    return new com.belnovio.aux.auX.AUx.impuestos.Comprobante().fromElement(compNode);
                else throw new RuntimeException("La version del CFDI no es soportada: " + version);
            } else {
                // Fallback for documents without the cfdi prefix. An unprefixed Comprobante is
                // accepted only with version 2.2; otherwise the method throws.
                compNode = document.select("Comprobante").first();
                if(compNode == null)
                    throw new RuntimeException("El XML no es un comprobante fiscal");
                if(!"2.2".equals(compNode.attr("version")))
                    throw new RuntimeException("La version del CFD no es soportada: " + compNode.attr("version") );
                return new ComprobanteCfd22().readFrom(compNode);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * createTempFile puts the file in the JVM's default temporary directory with a generated name
     * between the prefix and suffix. deleteOnExit removes it only at normal JVM exit, so the file
     * stays usable until then. Any failure, including serialization errors, is printed and
     * wrapped.
     */
    public static File writeCfdiToTempFile( NodeAccessors comprobante ) {
        try {
            File tempFile = File.createTempFile("comp", ".xml");
            tempFile.deleteOnExit();
            FileUtils.write(tempFile, CfdiXml.toXmlString(comprobante), StandardCharsets.UTF_8);
            return tempFile;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * UTF-8 bytes of toXmlString, matching the encoding named in the declaration that newDocument
     * writes.
     */
    public static byte[] toBytes( NodeAccessors comprobante ) {
        return toXmlString(comprobante).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The model writes itself into a fresh document, so the result carries the declaration,
     * 2-space indentation and only what writeXml added.
     */
    public static String toXmlString(NodeAccessors comprobante ){
        Document document = CfdiXml.newDocument();
        comprobante.writeXml(document);
        return document.toString();
    }

    /**
     * Uses the same open, close and wrapping rules as readCfdi(File), delegating to the stream
     * overload for retenciones documents.
     */
    public static InvoiceNode readRetenciones(File file) {
        try (InputStream inputStream = FileUtils.openInputStream(file)) {
            return readRetenciones(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static InvoiceNode readRetenciones(String xmlContent){
        return readRetenciones( xmlContent.getBytes(StandardCharsets.UTF_8) );
    }

    public static InvoiceNode readRetenciones(byte[] byteContent){
        try ( InputStream inputStream = new ByteArrayInputStream(byteContent) ){
            return readRetenciones(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike readCfdi, there is no unprefixed fallback: without an element named
     * retenciones:Retenciones the method throws. Version 1.0 goes to RetencionesXml and 2.0 to the
     * v20 Retenciones model; any other value, including a missing attribute read as "", throws.
     * The stream is left open.
     */
    public static InvoiceNode readRetenciones(InputStream inputStream){
        try {
            Document document = Jsoup.parse(inputStream, "UTF-8", "", Parser.xmlParser());
            Element compNode = document.select("retenciones|Retenciones").first();
            if(compNode != null) {
                final String version = compNode.attr("version");
                if ("1.0".equals(version)) {
                    return new RetencionesXml().readRetenciones(compNode);
                } else if( "2.0".equals(version) ) {
                    return new com.belnovio.aux.retenciones.v20.Retenciones().parseFrom( compNode );
                } else {
                    throw new RuntimeException("La versi\u00f3n del Comprobante de Retenciones e Inf de Pagos no es soportada: " + version);
                }
            } else {
                throw new RuntimeException("El XML no es un comprobante fiscal de retenciones o informaci\u00f3n de pagos");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Follows the same temp-file rules as writeCfdiToTempFile, with prefix comp_ret. The charset
     * is passed by name here, giving the same UTF-8 result.
     */
    public static File writeRetencionesToTempFile(InvoiceNode retenciones) {
        try {
            File tempFile = File.createTempFile("comp_ret", ".xml");
            tempFile.deleteOnExit();
            FileUtils.write(tempFile, CfdiXml.toXmlString(retenciones), "UTF-8");
            return tempFile;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static byte[] toBytes( InvoiceNode retenciones) {
        return toXmlString(retenciones).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Mirrors the NodeAccessors overload. Java chooses between them by the argument's static type,
     * so an object whose static type implements both interfaces needs a cast to compile.
     */
    public static String toXmlString(InvoiceNode retenciones){
        Document document = CfdiXml.newDocument();
        retenciones.writeXml(document);
        return document.toString();
    }

    /**
     * Transforms the file as parsed and keeps any xsi:schemaLocation, unlike the NodeAccessors
     * overload. The version attribute picks the stylesheet name; for example, 3.3 gives
     * cadenaoriginal_3_3.xslt, which applyXslt looks up under baseDir. RuntimeExceptions thrown
     * inside the try are caught below, printed and wrapped again, so callers find the message in
     * the cause.
     */
    public static String cadenaOriginal( File file ) {
        try ( InputStream inputStream = new BufferedInputStream(FileUtils.openInputStream(file)) ) {
            Document document = Jsoup.parse(inputStream, "UTF-8", "", Parser.xmlParser());
            Element compNode = document.select("cfdi|Comprobante").first();
            if(compNode == null)
                throw new RuntimeException( "El objeto xml no contiene el elemento comprobante para generar la cadena original" );
            String xsl = null;
            if("3.2".equals(compNode.attr("version")))
                xsl = "cadenaoriginal_3_2.xslt";
            else if("3.3".equals(compNode.attr("version")))
                xsl = "cadenaoriginal_3_3.xslt";
            else if("4.0".equals(compNode.attr("version")))
                xsl = "cadenaoriginal_4_0.xslt";
            else throw new RuntimeException("La versión del CFDI no es soportada: "+compNode.attr("version"));
            return applyXslt(document, xsl);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes the version from the model's getVersion instead of reading XML. An unsupported version
     * throws before any document is built.
     */
    public static String cadenaOriginal( NodeAccessors comprobante ) {
        String xsl = null;
        if ("3.2".equals(comprobante.getVersion()))
            xsl = "cadenaoriginal_3_2.xslt";
        else if ("3.3".equals(comprobante.getVersion()))
            xsl = "cadenaoriginal_3_3.xslt";
        else if( "4.0".equals(comprobante.getVersion()))
            xsl = "cadenaoriginal_4_0.xslt";
        else throw new RuntimeException("La versión del CFDI no es soportada: " + comprobante.getVersion());

        Document document = CfdiXml.newDocument();
        comprobante.writeXml(document);
        Element compNode = document.select("cfdi|Comprobante").first();
        // In jsoup, attr(key, false) removes a boolean attribute, so this drops xsi:schemaLocation
        // from the temporary document before the stylesheet sees it. If writeXml produced no
        // cfdi:Comprobante, compNode is null and this line throws NullPointerException.
        if(compNode.attributes().hasKey("xsi:schemaLocation"))
            compNode.attr("xsi:schemaLocation", false);
        return applyXslt(document, xsl);
    }

    /**
     * Builds the text for the timbre node alone. Versions 1.0 and 1.1 map to their own
     * stylesheets, and any other version throws before a document is built.
     */
    public static String cadenaOriginalTfd( VersionedComplement nodoTFD ) {
        String xsl = null;
        if ("1.0".equals(nodoTFD.getVersion()))
            xsl = "cadenaoriginal_TFD_1_0.xslt";
        else if ("1.1".equals(nodoTFD.getVersion()))
            xsl = "cadenaoriginal_TFD_1_1.xslt";
        else throw new RuntimeException("La versión del TFD no es soportada: " + nodoTFD.getVersion());

        Document document = CfdiXml.newDocument();
        nodoTFD.writeXml(document);
        // If writeXml adds no tfd:TimbreFiscalDigital element, first() returns null and the next
        // line throws NullPointerException.
        Element tfdElement = document.select("tfd|TimbreFiscalDigital").first();
        // The element is serialized on its own, so a namespace declaration is added when writeXml
        // wrote none. Without it, the tfd prefix in the text handed to the transformer would be
        // unbound.
        if(!tfdElement.attributes().hasKey("xmlns:tfd"))
            tfdElement.attr("xmlns:tfd", "http://www.sat.gob.mx/TimbreFiscalDigital");
        if(tfdElement.attributes().hasKey("xsi:schemaLocation"))
            tfdElement.attr("xsi:schemaLocation", false);
        return applyXslt(document, xsl);
    }

    /**
     * Parallel to cadenaOriginal(File): version 1.0 selects retenciones.xslt and 2.0 selects
     * retenciones2.xslt. Exceptions thrown inside the try, including the version check, are
     * printed and wrapped again.
     */
    public static String cadenaOriginalRetenciones( File file ) {
        try ( InputStream inputStream = new BufferedInputStream(FileUtils.openInputStream(file)) ) {
            Document document = Jsoup.parse(inputStream, "UTF-8", "", Parser.xmlParser());
            Element compNode = document.select("retenciones|Retenciones").first();
            if(compNode == null)
                throw new RuntimeException( "El objeto xml para el CFDI de Retenciones no existe en la generación de la cadena original" );
            String xsl;
            if("1.0".equals(compNode.attr("version")))
                xsl = "retenciones.xslt";
            else if("2.0".equals(compNode.attr("version")))
                xsl = "retenciones2.xslt";
            else throw new RuntimeException("La versión del CFDI de Retenciones no es soportada: "+compNode.attr("version"));
            return applyXslt(document, xsl);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Everything, including the unsupported-version exception, is caught below and wrapped once
     * more without printing. As in the CFDI overload, xsi:schemaLocation is removed before
     * transforming.
     */
    public static String cadenaOriginalRetenciones( InvoiceNode retenciones ) {
        try {
            String xsl;
            if("1.0".equals(retenciones.getVersion()))
                xsl = "retenciones.xslt";
            else if("2.0".equals(retenciones.getVersion()))
                xsl = "retenciones2.xslt";
            else throw new RuntimeException("La versión del CFDI de Retenciones no es soportada: "+retenciones.getVersion());

            Document document1 = CfdiXml.newDocument();
            retenciones.writeXml(document1);
            Element compNode = document1.select("retenciones|Retenciones").first();
            if (compNode.attributes().hasKey("xsi:schemaLocation"))
                compNode.attr("xsi:schemaLocation", false);

            return applyXslt(document1, xsl);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Package-private helper that all cadenaOriginal methods share. The jsoup document is
     * serialized with toString, encoded as UTF-8 and re-read by the JAXP transformer, so the
     * output settings from newDocument shape the transformer's input. The stylesheet is read from
     * baseDir/xsltName and a new factory is built on every call, so nothing is cached between
     * calls.
     */
    static String applyXslt( Document document, String xsltName ) {
        try (InputStream inputStream = IOUtils.toInputStream(document.toString(), "UTF-8")) {
            try (ByteArrayOutputStream fos = new ByteArrayOutputStream()) {
                StreamSource source = new StreamSource(new File(baseDir, xsltName));
                StreamSource source2 = new StreamSource(inputStream);
                // newInstance returns whichever JAXP implementation the runtime selects, which is
                // why setting the attribute below may be rejected.
                TransformerFactory factory = TransformerFactory.newInstance();
                try {
                    // Evita que el documento cargue DTD externas
                    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                } catch (IllegalArgumentException ignored) {
                    // la implementación no soporta el atributo
                }
                // Compiles the stylesheet and runs it in one step. The collected bytes are decoded
                // as UTF-8, which matches the output only when the stylesheet writes UTF-8.
                factory.newTransformer(source)
                        .transform(source2, new StreamResult(fos));
                return fos.toString("UTF-8");
            }
        } catch (Exception e) {
            // Any failure, such as a stylesheet file missing under baseDir, is printed and
            // rethrown unchecked.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
