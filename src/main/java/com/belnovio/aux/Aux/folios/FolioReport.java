/*
 * Reads and writes the root RepAuxFol element of a folio report: the inherited RFC, month, year,
 * seal and certificate fields plus a request type, optional order and procedure numbers, and a
 * list of FolioDetail children. writeXml creates the root under a parent through the namespace
 * helper, writes the attributes and lets each detail append itself and its vouchers. parse reads
 * the same attributes, then builds one FolioDetail per matched DetAuxFol, which in turn builds its
 * voucher lists.
 */
package com.belnovio.aux.Aux.folios;

import com.belnovio.aux.Aux.base.FiscalReportBase;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Formato: RepAuxFol 1.3/AuxiliarFolios/RepAuxFol
 *
 */
@Getter
@Setter
public class FolioReport extends FiscalReportBase {
    /**
     * Passed to the base constructor; parse never reads Version, so a parsed report writes back as
     * 1.3 whatever its input held.
     */
    public static final String VERSION = "1.3";
    public static final String TAG_PREFIX = "RepAux";
    public static final String NAMESPACE = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarFolios";
    public static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarFolios/AuxiliarFolios_1_3.xsd";

    /**
     * Holds TipoSolicitud, which goes through the required helper; orderNumber and procedureNumber
     * hold NumOrden and NumTramite and go only through the optional helpers.
     */
    String requestType;
    String orderNumber;
    String procedureNumber;
    /**
     * May be null on a report built by hand, since writeXml skips it; parse replaces it with a new
     * list that is empty when no DetAuxFol matches.
     */
    List<FolioDetail> details;

    public FolioReport() {
        super(VERSION);
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para AuxiliarFolios13");
        Element element = appendNamespaced(parent, "RepAux:RepAuxFol");
        writeRequiredAttr(element, "Version", getVersion());
        writeRequiredAttr(element, "RFC", getRfc());
        writeRequiredAttr(element, "Mes", getMonth());
        writeRequiredAttr(element, "Anio", getYear());
        writeRequiredAttr(element, "TipoSolicitud", getRequestType());
        writeOptionalAttr(element, "NumOrden", getOrderNumber());
        writeOptionalAttr(element, "NumTramite", getProcedureNumber());
        writeOptionalAttr(element, "Sello", getSeal());
        writeOptionalAttr(element, "noCertificado", getNoCertificate());
        writeOptionalAttr(element, "Certificado", getCertificate());
        if (getDetails() != null)
            for (FolioDetail detail : getDetails())
                detail.writeXml(element);
    }

    public FolioReport parse(Element element) {
        readNamespaces(element);
        setRfc(readRequiredAttr(element,"RFC"));
        setMonth(readRequiredAttr(element,"Mes"));
        setYear(readRequiredAttr(element,"Anio"));
        setRequestType(readRequiredAttr(element,"TipoSolicitud"));
        setOrderNumber(readOptionalAttr(element,"NumOrden"));
        setProcedureNumber(readOptionalAttr(element,"NumTramite"));
        setSeal(readOptionalAttr(element,"Sello"));
        setNoCertificate(readOptionalAttr(element,"noCertificado"));
        setCertificate(readOptionalAttr(element,"Certificado"));
        // Attributes are read from element itself, so it must be the RepAuxFol; the child
        // combinator then keeps only DetAuxFol elements directly under a RepAuxFol.
        Elements detSelect = element.select("RepAux|RepAuxFol > RepAux|DetAuxFol");
        if (detSelect != null) {
            setDetails(new ArrayList<>());
            for (Element detailXml : detSelect)
                getDetails().add(new FolioDetail().parse(detailXml));
        }


        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return parse(element);
    }
}
