/*
 * Turns a parsed ComprobanteCfd22 into a FacturacionEgresoDto, and separately produces the cadena
 * original of a CFD XML file by running it through an XSLT stylesheet. toEgresoDto copies header
 * fields with SAT-format parsing. It builds emitter and receiver PersonaDto objects and one
 * partida per concept, then folds federal and local taxes into a JSON summary string. Both methods
 * are static and keep no state.
 */
package com.belnovio.cofac.cfdi;

import com.belnovio.aux.localtaxes.ImpuestosLocales;
import com.belnovio.aux.cfdi.node.TaxNode;
import com.belnovio.aux.cfdi.node.TaxNodeBase;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionEgresoDto;
import com.belnovio.cfdi.nodos.ComprobanteCfd22;
import com.belnovio.cfdi.nodos.ConceptoCfd;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;

import java.io.File;
import java.math.BigDecimal;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Clase para convertir un comprobante en un formato con el egreso de una factura
 */
public class Cfd22Converter {

    /**
     * Convierte la factura en un egreso dto
     * @param cfd cfdi DTO
     * @return DTO a formato egreso
     */
    public static FacturacionEgresoDto toEgresoDto(ComprobanteCfd22 cfd) {
        // Fails early with a named message instead of on the first getter call.
        if (cfd == null) {
            throw new NullPointerException("cfd is null");
        }

        FacturacionEgresoDto dto = new FacturacionEgresoDto();

        // Modality is always CFD and uuid stays null for this converter.
        dto.setModalidad("CFD");
        // personaRfc and personaNombre are taken from the emisor. The name is trimmed to empty
        // here but copied untrimmed into dto.getEmisor() below.
        dto.setPersonaRfc(cfd.getEmisor().getRfc());
        dto.setPersonaNombre(StringUtils.trimToEmpty(cfd.getEmisor().getNombre()));
        // Dates must match the SAT timestamp format. The original-folio date below uses the same
        // format.
        dto.setFechaExpedicion(FormatUtils.parse(FormatUtils.TimestampSatFormat, cfd.getFecha()));
        dto.setNumeroAprobacion(cfd.getNoAprobacion());
        dto.setSerie(cfd.getSerie());
        dto.setFolio(cfd.getFolio());
        dto.setFormaPago(cfd.getFormaDePago());
        dto.setCondicionesPago(cfd.getCondicionesDePago());
        dto.setTipoComprobante(cfd.getTipoDeComprobante());
        dto.setMetodoPago(cfd.getMetodoDePago());
        dto.setCuentaPago(cfd.getNumCtaPago());
        dto.setLugarExpedicion(cfd.getLugarExpedicion());
        // Every monetary and rate field, descuento and tipoCambio included, goes through the same
        // SixDecimalFormat parse.
        dto.setDescuento(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfd.getDescuento()));
        dto.setMotivoDescuento(cfd.getMotivoDescuento());
        dto.setMoneda(cfd.getMoneda());
        dto.setTipoCambio(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfd.getTipoCambio()));
        dto.setSubtotal(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfd.getSubTotal()));
        dto.setTotal(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfd.getTotal()));
        // Storage and later-processing fields are reset: no original egreso, no XML record, no
        // cancellation date, accounting, bank status or document type.
        dto.setEgresoOriginalId(0);
        dto.setXmlId(0);
        dto.setUuid(null);
        dto.setFechaCancelacion(null);
        dto.setContabilidad(null);
        dto.setStatusBanco(null);
        dto.setTipoDocumento(null);
        // Sello, certificate number and certificate text are copied as strings, with no check of
        // them here.
        dto.setSello(cfd.getSello());
        // Integer.parseInt throws NumberFormatException on a null, empty or non-numeric approval
        // number or year. The raw approval string is also kept above.
        dto.setNoAprobacion(Integer.parseInt(cfd.getNoAprobacion()));
        dto.setAnoAprobacion(Integer.parseInt(cfd.getAnoAprobacion()));
        dto.setNoCertificado(cfd.getNoCertificado());
        dto.setCertificado(cfd.getCertificado());
        // Original-folio fields are always copied; their date and amount use the same formats as
        // the main date and amounts.
        dto.setFolioFiscalOrig(cfd.getFolioFiscalOrig());
        dto.setSerieFolioFiscalOrig(cfd.getSerieFolioFiscalOrig());
        dto.setFechaFolioFiscalOrig(FormatUtils.parse(FormatUtils.TimestampSatFormat, cfd.getFechaFolioFiscalOrig()));
        dto.setMontoFolioFiscalOrig(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, cfd.getMontoFolioFiscalOrig()));

        // The emisor gets only name, RFC and an empty CURP; no other PersonaDto field is set.
        dto.setEmisor(new PersonaDto());
        dto.getEmisor().setNombre(cfd.getEmisor().getNombre());
        dto.getEmisor().setRfc(cfd.getEmisor().getRfc());
        dto.getEmisor().setCurp("");

        // The fiscal address is optional. When absent, domicilioEmisor is left unset. Each present
        // part is trimmed, and null parts become empty strings.
        if (cfd.getEmisor().getDomicilioFiscal() != null) {
            dto.setDomicilioEmisor(new DomicilioFiscalDto());
            dto.getDomicilioEmisor().setCalle(StringUtils.trimToEmpty(cfd.getEmisor().getDomicilioFiscal().getCalle()));
            dto.getDomicilioEmisor().setExterior(StringUtils.trimToEmpty(cfd.getEmisor().getDomicilioFiscal().getNoExterior()));
            dto.getDomicilioEmisor().setInterior(StringUtils.trimToEmpty(cfd.getEmisor().getDomicilioFiscal().getNoInterior()));
            dto.getDomicilioEmisor().setColonia(StringUtils.trimToEmpty(cfd.getEmisor().getDomicilioFiscal().getColonia()));
            dto.getDomicilioEmisor().setLocalidad(StringUtils.trimToEmpty(cfd.getEmisor().getDomicilioFiscal().getLocalidad()));
            dto.getDomicilioEmisor().setReferencia(StringUtils.trimToEmpty(cfd.getEmisor().getDomicilioFiscal().getReferencia()));
            dto.getDomicilioEmisor().setMunicipio(StringUtils.trimToEmpty(cfd.getEmisor().getDomicilioFiscal().getMunicipio()));
            dto.getDomicilioEmisor().setEstado(StringUtils.trimToEmpty(cfd.getEmisor().getDomicilioFiscal().getEstado()));
            dto.getDomicilioEmisor().setPais(StringUtils.trimToEmpty(cfd.getEmisor().getDomicilioFiscal().getPais()));
            dto.getDomicilioEmisor().setCodigoPostal(StringUtils.trimToEmpty(cfd.getEmisor().getDomicilioFiscal().getCodigoPostal()));
        }

        // The receptor gets only name and RFC, with no address and no CURP.
        dto.setReceptor(new PersonaDto());
        dto.getReceptor().setNombre(cfd.getReceptor().getNombre());
        dto.getReceptor().setRfc(cfd.getReceptor().getRfc());

        // Concepts are appended in document order to the dto's own partidas list. Both that list
        // and getConceptos must be non-null.
        for (ConceptoCfd c : cfd.getConceptos()) {
            PartidaEgresoDto p = new PartidaEgresoDto();
            // Quantity, unit price and importe are parsed separately. importe comes from the
            // document and is not recomputed as cantidad times valorUnitario.
            p.setCantidad(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, c.getCantidad()));
            p.setUnidad(StringUtils.trimToEmpty(c.getUnidad()));
            p.setDescripcion(StringUtils.trimToEmpty(c.getDescripcion()));
            p.setCostoUnitario(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, c.getValorUnitario()));
            p.setImporte(FormatUtils.parse(ConstantsHolder.SixDecimalFormat, c.getImporte()));
            dto.getPartidas().add(p);
        }

        // Taxes are grouped by display key. Each entry holds s = getImpuesto(), pos, por = rate, t
        // = kind, l = local flag and v = summed amount.
        JSONObject impuestos = new JSONObject();

        // Same tax and rate give the same key, so amounts add up. Two IVA traslados at 0.160000 of
        // 100 and 60 become one entry with v 160.
        if (cfd.getImpuestos().getTraslados() != null) {
            // Reached only with a non-null getImpuestos(), because the check above dereferences
            // it; an absent Impuestos node throws NullPointerException.
            for (TaxNode t : cfd.getImpuestos().getTraslados()) {
                // importe holds the parsed tasa, which goes into both the key and the entry's por;
                // valor is the tax amount added to v.
                BigDecimal importe = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, t.getTasa());
                BigDecimal valor = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, t.getImporte());
                String key = CfdiReportUtils.taxDisplayName("Traslado", t.getImpuesto(), importe);
                // optJSONObject returns null for a key not yet present, and that selects the
                // create branch.
                JSONObject e = impuestos.optJSONObject(key);

                if (e == null) {
                    e = new JSONObject();
                    e.put("s", t.getImpuesto());
                    // pos is the number of entries before insertion plus 1: the first distinct key
                    // gets 1, the next 2. Repeated keys keep their first position.
                    e.put("pos", impuestos.length() + 1);
                    // por keeps the rate as a BigDecimal inside the JSON, for example 0.160000.
                    e.put("por", importe);
                    e.put("t", "Traslado");
                    // false marks a federal entry; only the complement loops below write true.
                    e.put("l", false);
                    e.put("v", NumericUtils.ZERO);
                    // JSONObject does not keep insertion order, so pos is the only record of the
                    // order in which keys were first met.
                    impuestos.put(key, e);
                }

                // sumAmounts gets the running v, read back with optBigDecimal, and this amount;
                // the result replaces v.
                e.put("v", CfdiReportUtils.sumAmounts(e.optBigDecimal("v", NumericUtils.ZERO), valor));
            }
        }

        if (cfd.getImpuestos().getRetenciones() != null) {
            // Federal retentions are TaxNodeBase, read here for impuesto and importe only.
            for (TaxNodeBase r : cfd.getImpuestos().getRetenciones()) {
                BigDecimal valor = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, r.getImporte());
                // Federal retentions are keyed without a rate and store no por. All retentions of
                // one tax merge whatever their rate.
                String key = CfdiReportUtils.taxDisplayName("Retension", r.getImpuesto(), (BigDecimal) null);
                JSONObject e = impuestos.optJSONObject(key);

                if (e == null) {
                    e = new JSONObject();
                    e.put("s", r.getImpuesto());
                    // Numbering continues across tax kinds: after two distinct traslado keys, the
                    // first retention gets pos 3.
                    e.put("pos", impuestos.length() + 1);
                    e.put("t", "Retension");
                    e.put("l", false);
                    e.put("v", NumericUtils.ZERO);
                    impuestos.put(key, e);
                }

                e.put("v", CfdiReportUtils.sumAmounts(e.optBigDecimal("v", NumericUtils.ZERO), valor));
            }
        }

        // Local taxes from the complement get l true. A local tax whose key equals an existing
        // federal key is added into that entry, which keeps l false and its pos.
        if (cfd.getComplemento() != null && cfd.getComplemento().getImpuestosLocales() != null) {
            // Local entries continue the same pos sequence after all federal ones.
            ImpuestosLocales il = cfd.getComplemento().getImpuestosLocales();

            if (il.getTraslados() != null) {
                for (TaxNode t : il.getTraslados()) {
                    BigDecimal importe = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, t.getTasa());
                    BigDecimal valor = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, t.getImporte());
                    String key = CfdiReportUtils.taxDisplayName("Traslado", t.getImpuesto(), importe);
                    JSONObject e = impuestos.optJSONObject(key);

                    if (e == null) {
                        e = new JSONObject();
                        e.put("s", t.getImpuesto());
                        e.put("pos", impuestos.length() + 1);
                        e.put("por", importe);
                        e.put("t", "Traslado");
                        e.put("l", true);
                        e.put("v", NumericUtils.ZERO);
                        impuestos.put(key, e);
                    }

                    e.put("v", CfdiReportUtils.sumAmounts(e.optBigDecimal("v", NumericUtils.ZERO), valor));
                }
            }

            if (il.getRetenciones() != null) {
                // Unlike federal retentions, local retentions keep the rate in both the key and
                // por.
                for (TaxNode r : il.getRetenciones()) {
                    BigDecimal valor = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, r.getImporte());
                    BigDecimal importe = FormatUtils.parse(ConstantsHolder.SixDecimalFormat, r.getTasa());
                    String key = CfdiReportUtils.taxDisplayName("Retension", r.getImpuesto(), importe);
                    JSONObject e = impuestos.optJSONObject(key);

                    if (e == null) {
                        e = new JSONObject();
                        e.put("s", r.getImpuesto());
                        e.put("pos", impuestos.length() + 1);
                        e.put("por", importe);
                        e.put("t", "Retension");
                        e.put("l", true);
                        e.put("v", NumericUtils.ZERO);
                        impuestos.put(key, e);
                    }

                    e.put("v", CfdiReportUtils.sumAmounts(e.optBigDecimal("v", NumericUtils.ZERO), valor));
                }
            }
        }

        // null rather than "{}" when no tax of any kind was found.
        dto.setImpuestos(impuestos.length() > 0 ? impuestos.toString() : null);

        return dto;
    }

    /**
     * Cadena original
     * @param file Archivo
     * @return Cadena original
     */
    public static String cadenaOriginal(File file){
        // The stylesheet path is relative, so it resolves against the process working directory.
        try{
            // The stylesheet is loaded and compiled again on every call; nothing is cached between
            // calls.
            StreamSource style = new StreamSource(new File("data/global/xslt/","cadenaoriginal_2_2.xslt"));
            // A fresh factory is made per call, and all features are set before newSAXParser,
            // because features set later would not apply to this reader.
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Namespace-aware parsing lets the stylesheet's namespace-qualified matches apply to
            // the CFD elements.
            parserFactory.setNamespaceAware(true);
            // External entities and the external DTD are not loaded while reading the input. A
            // parser that does not know one of these features throws, and the error ends up
            // wrapped below.
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader reader = parserFactory.newSAXParser().getXMLReader();
            // The file URI is the system id, so relative references in the XML resolve against the
            // file's location.
            SAXSource source = new SAXSource(reader, new InputSource(file.toURI().toString()));
            Transformer transformer = TransformerFactory.newInstance().newTransformer(style);
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            org.apache.commons.io.output.ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The input file is only opened here, during transform, so a missing or unreadable XML
            // file fails at this step and is wrapped below.
            transformer.transform(source, new StreamResult(byteArrayOutputStream));
            // The bytes are written and decoded as UTF-8, independent of the JVM default charset.
            String out = byteArrayOutputStream.toString("UTF-8");
            byteArrayOutputStream.close();
            return out;
        }catch (Exception e){
            // Every failure, including a missing stylesheet, surfaces as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

}
