package com.belnovio.cfdi.wrapper;

import com.belnovio.aux.auX.AUx.taxbase.TaxBaseDetail;
import com.belnovio.aux.auX.AUx.taxbase.TaxBaseNode;
import com.belnovio.fiscal.xml.cfdi.complement.timbre.TimbreFiscalDigital;
import com.belnovio.aux.base.ChildrenHolder;
import com.belnovio.aux.base.ComplementBase;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.aux.base.PairNode;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 *  XML Wrapper
 */
public class CfdiWrapper {

    /**
     * Common view of every supported comprobante. The generic getters below read from it whichever
     * typed field is set.
     */
    TaxBaseNode document;

    /**
     * Each typed view is set only when the document is of that class and is null otherwise. The
     * has* methods test these fields.
     */
    com.belnovio.fiscal.xml.cfdi.v32.Comprobante cfdi40Document;

    com.belnovio.fiscal.xml.cfdi.v33.Comprobante cfdi33Document;

    com.belnovio.fiscal.xml.cfdi.v40.Comprobante cfdiPaymentDocument;

    public CfdiWrapper(NodeAccessors accessors) {
        // Anything that is not a TaxBaseNode is rejected up front, with its version in the
        // message, since every generic getter reads through document.
        if(!(accessors instanceof TaxBaseNode )){
            throw new RuntimeException("El CFDI wrapper solo soporta comprobantes de tipo CFDI: " + accessors.getVersion()) ;
        }
        this.document = (TaxBaseNode) accessors;
        this.cfdi40Document =  (accessors instanceof com.belnovio.fiscal.xml.cfdi.v32.Comprobante) ? (com.belnovio.fiscal.xml.cfdi.v32.Comprobante) accessors : null;
        this.cfdi33Document =  (accessors instanceof com.belnovio.fiscal.xml.cfdi.v33.Comprobante) ? (com.belnovio.fiscal.xml.cfdi.v33.Comprobante) accessors : null;
        this.cfdiPaymentDocument =  (accessors instanceof com.belnovio.fiscal.xml.cfdi.v40.Comprobante) ? (com.belnovio.fiscal.xml.cfdi.v40.Comprobante) accessors : null;
    }

    public CfdiWrapper(TaxBaseNode external) {
        this.document = external;
        this.cfdi40Document =  (external instanceof com.belnovio.fiscal.xml.cfdi.v32.Comprobante) ? (com.belnovio.fiscal.xml.cfdi.v32.Comprobante) external : null;
        this.cfdi33Document =  (external instanceof com.belnovio.fiscal.xml.cfdi.v33.Comprobante) ? (com.belnovio.fiscal.xml.cfdi.v33.Comprobante) external : null;
        this.cfdiPaymentDocument =  (external instanceof com.belnovio.fiscal.xml.cfdi.v40.Comprobante) ? (com.belnovio.fiscal.xml.cfdi.v40.Comprobante) external : null;
    }

    /**
     * The typed constructors set document and the matching typed field only. The other typed
     * fields stay null.
     */
    public CfdiWrapper(com.belnovio.fiscal.xml.cfdi.v32.Comprobante external) {
        this.document = external;
        this.cfdi40Document =  external;
    }

    public CfdiWrapper(com.belnovio.fiscal.xml.cfdi.v33.Comprobante external) {
        this.document = external;
        this.cfdi33Document =  external;
    }


    public CfdiWrapper(com.belnovio.fiscal.xml.cfdi.v40.Comprobante external) {
        this.document = external;
        this.cfdiPaymentDocument =  external;
    }

    public boolean hasCfdi40(){
        return this.cfdi40Document!=null;
    }

    public boolean hasCfdi33(){
        return this.cfdi33Document!=null;
    }

    public boolean hasPayment(){
        return this.cfdiPaymentDocument!=null;
    }

    public NodeAccessors getDocument(){
        return this.document;
    }

    public com.belnovio.fiscal.xml.cfdi.v32.Comprobante getCfdi40Document(){
        return this.cfdi40Document;
    }


    public com.belnovio.fiscal.xml.cfdi.v33.Comprobante getCfdi33Document(){
        return this.cfdi33Document;
    }

    public com.belnovio.fiscal.xml.cfdi.v40.Comprobante getCfdiPaymentDocument(){
        return this.cfdiPaymentDocument;
    }


    public String getVersion() {
        return this.document.getVersion();
    }


    public String getSerie() {
        return this.document.getSerie();
    }


    public String getFolio() {
        return this.document.getFolio();
    }


    public String getFecha() {
        return this.document.getFecha();
    }


    public String getSello() {
        return this.document.getSello();
    }


    public String getFormaPago() {
        return this.document.getFormaPago();
    }



    public String getMoneda() {
        return this.document.getMoneda();
    }



    public String getTipoCambio() {
       return this.document.getTipoCambio();
    }



    public String getSubTotal() {
        return this.document.getSubTotal();
    }



    /**
     * Series comes only from cfdi40Document. For the other kinds this returns an empty string
     * rather than null.
     */
    public String getSeriesOrEmpty() {
        return this.hasCfdi40()? this.getCfdi40Document().getSeries() : StringUtils.EMPTY;
    }



    public String getCondicionesDePago() {
        return this.document.getCondicionesDePago();
    }



    public String getMetodoPago() {
        return this.document.getMetodoPago();
    }



    public String getLugarExpedicion() {
        return this.document.getLugarExpedicion();
    }



    /**
     * trimToEmpty turns a null certificate into an empty string and strips surrounding whitespace.
     */
    public String getCertificadoOrEmpty() {
        return StringUtils.trimToEmpty(this.document.getCertificado());
    }



    public String getDescuento() {
        return this.document.getDescuento();
    }



    public String getDetailsOrEmpty() {
       return this.hasCfdi40()? this.cfdi40Document.getDetails() : StringUtils.EMPTY;
    }



    public String getConfirmacionOrEmpty() {
        return StringUtils.trimToEmpty(this.document.getConfirmacion());
    }

    /**
     * Checks cfdi33Document before cfdiPaymentDocument. Returns null when only cfdi40Document is
     * set.
     */
    public String getPrimaryNode() {
        return this.hasCfdi33()? this.getCfdi33Document().getPrimaryNode().getValue() :
                this.hasPayment()? this.getCfdiPaymentDocument().getPrimaryNode().getValue() : null;
    }

    public TaxBaseDetail getTaxBaseDetail() {
        return this.document.getTaxBaseDetail();
    }

    public PairNode getPairNode(){
        return this.document.getPairNode();
    }

    public ComplementBase getComplement() {
        return this.document.getComplement();
    }

    public ChildrenHolder getChildrenHolder(){
        return this.document.getChildrenHolder();
    }

    /**
     * Checks the typed documents in the order cfdi40, cfdi33, payment. getInvoices and the tax
     * getters use the same order.
     */
    public TimbreFiscalDigital getMainNode() {
        return this.hasCfdi40() ? this.getCfdi40Document().getComplemento().getTimbreFiscalDigital() :
                this.hasCfdi33()?this.getCfdi33Document().getComplemento().getTimbreFiscalDigital() : this.getCfdiPaymentDocument().getComplemento().getTimbreFiscalDigital();
    }

    /**
     * Builds a new list of Invoice wrappers on each call, so adding or removing elements does not
     * touch the document.
     */
    public List<Invoice> getInvoices() {
        return this.hasCfdi40()?
                this.getCfdi40Document().getConceptos().stream().map(x -> new Invoice(x)).collect(Collectors.toList()) : this.hasCfdi33() ?
                this.getCfdi33Document().getConceptos().stream().map(x -> new Invoice(x)).collect(Collectors.toList()) :
                this.getCfdiPaymentDocument().getConceptos().stream().map(x -> new Invoice(x)).collect(Collectors.toList());
    }


    /**
     * @return Traslados del CFDI
     */
    public List<Item> getItemsOfAll() {
        // Falls through to the next document kind when a section is missing. Returns an immutable
        // empty list, not null, when no traslados are found.
        if(this.hasCfdi40() && this.getCfdi40Document().getImpuestos()!=null && this.getCfdi40Document().getImpuestos().getTraslados()!=null){
            return this.getCfdi40Document().getImpuestos().getTraslados().stream().map(x -> new Item(x)).collect(Collectors.toList());
        }else{
            if(this.hasCfdi33() && this.getCfdi33Document().getImpuestos()!=null && this.getCfdi33Document().getImpuestos().getTraslados()!=null){
                return this.getCfdi33Document().getImpuestos().getTraslados().stream().map(x -> new Item(x)).collect(Collectors.toList());
            }else{
                if(this.hasPayment() && this.getCfdiPaymentDocument().getImpuestos()!=null && this.getCfdiPaymentDocument().getImpuestos().getTraslados()!=null){
                    return this.getCfdiPaymentDocument().getImpuestos().getTraslados().stream().map(x -> new Item(x)).collect(Collectors.toList());
                }
            }
        }
        return Collections.emptyList();
    }


    /**
     * @return Retenciones del CFDI
     */
    public List<Item> getTaxesOfAll() {
        // Same order and empty-list fallback as getItemsOfAll, applied to retenciones.
        if(this.hasCfdi40() && this.getCfdi40Document().getImpuestos()!=null && this.getCfdi40Document().getImpuestos().getRetenciones()!=null){
            return this.getCfdi40Document().getImpuestos().getRetenciones().stream().map(x -> new Item(x)).collect(Collectors.toList());
        }else{
            if(this.hasCfdi33() && this.getCfdi33Document().getImpuestos()!=null && this.getCfdi33Document().getImpuestos().getRetenciones()!=null){
                return this.getCfdi33Document().getImpuestos().getRetenciones().stream().map(x -> new Item(x)).collect(Collectors.toList());
            }else{
                if(this.hasPayment() && this.getCfdiPaymentDocument().getImpuestos()!=null && this.getCfdiPaymentDocument().getImpuestos().getRetenciones()!=null){
                    return this.getCfdiPaymentDocument().getImpuestos().getRetenciones().stream().map(x -> new Item(x)).collect(Collectors.toList());
                }
            }
        }
        return Collections.emptyList();
    }


    public List<Voucher> getVouchers() {
        // Vouchers come only from the payments complement of cfdi33Document or
        // cfdiPaymentDocument. A wrapper with only cfdi40Document set always yields an empty list.
        if(this.hasCfdi33() && this.getCfdi33Document().getComplemento().getPagos()!=null && this.getCfdi33Document().getComplemento().getPagos().getPago()!=null){
            return this.getCfdi33Document().getComplemento().getPagos().getPago().stream().map(x -> new Voucher(x)).collect(Collectors.toList());
        }else{
                if(this.hasPayment() && this.getCfdiPaymentDocument().getComplemento().getPagos()!=null){
                    return this.getCfdiPaymentDocument().getComplemento().getPagos().getPago().stream().map(x -> new Voucher(x)).collect(Collectors.toList());
                }
            }
        return Collections.emptyList();
    }

}
