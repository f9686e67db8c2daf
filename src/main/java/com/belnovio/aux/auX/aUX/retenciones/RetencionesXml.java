/*
 * Maps the version 1.0 retentions root to and from a jsoup tree. writeXml builds the Retenciones
 * element, sets its attributes, then hands the same element to each child's writeXml.
 * readRetenciones goes the other way: it fills the scalar fields from the element's attributes and
 * builds a fresh object for each child found under it. The InvoiceNode overrides expose those same
 * fields under version-neutral names, which RetencionView and other callers use without knowing
 * the concrete type. Reading mutates and returns this instance, so a reused instance keeps any
 * complemento from an earlier read when the new document has none.
 */
package com.belnovio.aux.auX.aUX.retenciones;

import com.belnovio.aux.base.ComplementBase;
import com.belnovio.aux.base.InvoiceNode;
import com.belnovio.aux.base.PairNode;
import com.belnovio.aux.base.XmlReadable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

/**
 * Root of the version 1.0 retentions document. emisor, receptor, periodo and totales must be set
 * before writeXml.
 */
public class RetencionesXml extends InvoiceNode {

    public static final String VERSION = "1.0";
    public static final String ROOT_TAG = "retenciones";
    public static final String NAMESPACE = "http://www.sat.gob.mx/esquemas/retencionpago/1";
    public static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/esquemas/retencionpago/1/retencionpagov1.xsd";

    String folioInt; // opcional
    String seal;
    String numCert; // requerido
    String cert; // requerido
    String fechaExp; // requerido
    String cveRetenc; // requerido
    String descRetenc; // opcional

    EmisorXml emisor; // requerido
    ReceptorXml receptor; // requerido
    PeriodoXml periodo; // requerido
    TotalesXml totales; // requerido
    ComplementoXml complemento; // opcional

    /**
     * Every field starts null. Only the version is fixed, and it is passed to the InvoiceNode
     * constructor.
     */
    public RetencionesXml( ) {
        super(VERSION);
    }

    @Override
    public String getFolioInterno() {
        return folioInt;
    }

    public void setFolioInt(String folioInt) {
        this.folioInt = folioInt;
    }

    @Override
    public String getSello() {
        return seal;
    }

    public void setSeal(String seal) {
        this.seal = seal;
    }

    @Override
    public String getNoCertificado() {
        return numCert;
    }

    public void setNumCert(String numCert) {
        this.numCert = numCert;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    @Override
    public String getFechaExp() {
        return fechaExp;
    }

    public void setFechaExp(String fechaExp) {
        this.fechaExp = fechaExp;
    }

    @Override
    public String getCveRetencion() {
        return cveRetenc;
    }

    public void setCveRetenc(String cveRetenc) {
        this.cveRetenc = cveRetenc;
    }

    @Override
    public String getDescRetencion() {
        return descRetenc;
    }

    public void setDescRetenc(String descRetenc) {
        this.descRetenc = descRetenc;
    }

    public EmisorXml getEmisor() {
        return emisor;
    }

    public void setEmisor(EmisorXml emisor) {
        this.emisor = emisor;
    }

    public ReceptorXml getReceptor() {
        return receptor;
    }

    public void setReceptor(ReceptorXml receptor) {
        this.receptor = receptor;
    }

    public PeriodoXml getPeriodo() {
        return periodo;
    }

    public void setPeriodo(PeriodoXml periodo) {
        this.periodo = periodo;
    }

    public TotalesXml getTotales() {
        return totales;
    }

    public void setTotales(TotalesXml totales) {
        this.totales = totales;
    }

    public ComplementoXml getComplemento() {
        return complemento;
    }

    public void setComplemento(ComplementoXml complemento) {
        this.complemento = complemento;
    }

    @Override
    public void writeXml(Element parent) {
        if(parent == null) {
            throw new RuntimeException("Elemento parent es nulo para Retenciones10");
        }
        // Only the root is appended through appendNamespaced. Each child appends its own element
        // with the retenciones prefix under this node.
        Element node = appendNamespaced(parent,"retenciones:Retenciones");
        // NumCert, Cert, FechaExp and CveRetenc are written as required, and FolioInt, Sello and
        // DescRetenc as optional.
        writeRequiredAttr(node,"Version", getVersion());
        writeOptionalAttr(node,"FolioInt",getFolioInterno());
        writeOptionalAttr(node, "Sello", getSello());
        writeRequiredAttr(node, "NumCert", getNoCertificado());
        writeRequiredAttr(node, "Cert", getCert());
        writeRequiredAttr(node,"FechaExp",getFechaExp());
        writeRequiredAttr(node,"CveRetenc", getCveRetencion());
        // The attributes above are written in the fixed order Version, FolioInt, Sello, NumCert,
        // Cert, FechaExp, CveRetenc, DescRetenc.
        writeOptionalAttr(node, "DescRetenc", getDescRetencion());

        // Children are written in this fixed order. A null emisor, receptor, periodo or totales
        // throws NullPointerException.
        getEmisor().writeXml(node);
        getReceptor().writeXml(node);
        getPeriodo().writeXml(node);
        getTotales().writeXml(node);
        // Complemento is the only child that may be absent.
        if(getComplemento() != null) {
            getComplemento().writeXml(node);
        }
    }

    public RetencionesXml readRetenciones(Element parent) {
        // Namespace handling for this element runs before any prefixed select below.
        this.readNamespaces(parent);

        // Optional attributes become null when blank. Required ones, and Sello, keep "" when
        // missing.
        setFolioInt(StringUtils.trimToNull(parent.attr("FolioInt")));
        // Example: a document without Sello gives seal "" rather than null, whereas a FolioInt of
        // "  " is trimmed to null. On a later writeXml, "" is passed to writeOptionalAttr for
        // Sello while null is passed for FolioInt.
        setSeal(parent.attr("Sello"));
        setNumCert(parent.attr("NumCert"));
        setCert(parent.attr("Cert"));
        setFechaExp(parent.attr("FechaExp"));
        setCveRetenc(parent.attr("CveRetenc"));
        setDescRetenc(StringUtils.trimToNull(parent.attr("DescRetenc")));

        // Namespace-prefix selectors match direct children of Retenciones. When a required child
        // is missing, first() is null and the read call below throws NullPointerException.
        Element emisor = parent.select("retenciones|Retenciones > retenciones|Emisor").first();
        // Each read builds a new child object and does not reuse the one already set. After a
        // successful read, the previous emisor, receptor, periodo and totales are all replaced.
        setEmisor(new EmisorXml().readEmisor(emisor));

        Element receptor = parent.select("retenciones|Retenciones > retenciones|Receptor").first();
        setReceptor(new ReceptorXml().readReceptor(receptor));

        Element periodo = parent.select("retenciones|Retenciones > retenciones|Periodo").first();
        setPeriodo(new PeriodoXml().readPeriodo(periodo));

        Element totales = parent.select("retenciones|Retenciones > retenciones|Totales").first();
        setTotales(new TotalesXml().readTotales(totales));

        // When Complemento is absent, complemento keeps its previous value, null on a fresh
        // instance.
        Element complemento = parent.select("retenciones|Retenciones > retenciones|Complemento").first();
        if(complemento != null) {
            // readComplemento casts the result of super.parse to ComplementoXml. The timbre, when
            // present, is set on the new instance.
            setComplemento(new ComplementoXml().readComplemento(complemento));
        }

        return this;
    }

    @Override
    public ComplementBase getComplement() {
        // Returns the complemento field as its ComplementBase type. It is null when no Complemento
        // was read or set.
        return getComplemento();
    }

    @Override
    public PairNode getReceptorNode() {
        // Returns the ReceptorXml field as a PairNode. Its getRfc and getNombre give the Nacional
        // RFC and the name shared by both branches.
        return getReceptor();
    }

    @Override
    public PairNode getEmisorNode() {
        // Returns the EmisorXml field as a PairNode, so callers see RFCEmisor through getRfc and
        // NomDenRazSocE through getNombre.
        return getEmisor();
    }

    @Override
    public XmlReadable readXml(Element root) {
        // The root must be the Retenciones element itself, because the child selectors are
        // anchored at retenciones|Retenciones.
        return readRetenciones(root);
    }


}
