/*
 * Wraps one parsed CFDI comprobante and exposes its attributes, concepts, taxes and payments
 * through one API, whatever the document kind. Each constructor stores the document as a
 * TaxBaseNode, and the plain getters delegate to it. Each constructor also keeps a typed reference
 * in whichever of the three typed fields matches the document's class. isCfdi32, isCfdi33 and
 * isCfdi40 test those fields for null, and the getters that depend on the version branch on them.
 * Concepts, taxes and payments are copied into new Invoice, Item and Voucher objects on each call.
 */
package com.belnovio.cfdi.wrapper;

import com.belnovio.aux.auX.AUx.taxbase.TaxBaseDetail;
import com.belnovio.aux.auX.AUx.taxbase.TaxBaseNode;
import com.belnovio.aux.base.VersionedComplement;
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
     * Set by every constructor and read by all getters that need no version branch, such as
     * getSerie or getFecha.
     */
    TaxBaseNode document;

    /**
     * Typed view of a ComprobanteCFDI32 document, or null. isCfdi32 tests this field and getCfdi32
     * returns it.
     */
    com.belnovio.cfdi.complemento.ComprobanteCFDI32 cfdi40Document;

    com.belnovio.aux.auX.AUx.taxes.Comprobante cfdi33Document;

    /**
     * Typed view of an impuestos.Comprobante document, or null. isCfdi40 tests it, and the 4.0
     * branches of the getters read it.
     */
    com.belnovio.aux.auX.AUx.impuestos.Comprobante cfdiPaymentDocument;

    /**
     * Accepts any NodeAccessors but continues only when it is a TaxBaseNode. Otherwise it throws a
     * RuntimeException whose message ends with the version that accessors reports. After the cast
     * it fills the typed fields exactly as the TaxBaseNode constructor does.
     */
    public CfdiWrapper(NodeAccessors accessors) {
        if(!(accessors instanceof TaxBaseNode )){
            throw new RuntimeException("El CFDI wrapper solo soporta comprobantes de tipo CFDI: " + accessors.getVersion()) ;
        }
        this.document = (TaxBaseNode) accessors;
        // A typed field is set only when the object is an instance of that class. A TaxBaseNode of
        // none of the three classes leaves all three null, so getNumCtaPago and getMotivoDescuento
        // return an empty string and getTipoDeComprobante returns null.
        this.cfdi40Document =  (accessors instanceof com.belnovio.cfdi.complemento.ComprobanteCFDI32) ? (com.belnovio.cfdi.complemento.ComprobanteCFDI32) accessors : null;
        this.cfdi33Document =  (accessors instanceof com.belnovio.aux.auX.AUx.taxes.Comprobante) ? (com.belnovio.aux.auX.AUx.taxes.Comprobante) accessors : null;
        this.cfdiPaymentDocument =  (accessors instanceof com.belnovio.aux.auX.AUx.impuestos.Comprobante) ? (com.belnovio.aux.auX.AUx.impuestos.Comprobante) accessors : null;
    }

    /**
     * Java picks this overload when the argument's static type is TaxBaseNode, even if its runtime
     * class is one of the typed comprobantes. In that case the instanceof checks below recover the
     * typed view.
     */
    public CfdiWrapper(TaxBaseNode external) {
        this.document = external;
        this.cfdi40Document =  (external instanceof com.belnovio.cfdi.complemento.ComprobanteCFDI32) ? (com.belnovio.cfdi.complemento.ComprobanteCFDI32) external : null;
        this.cfdi33Document =  (external instanceof com.belnovio.aux.auX.AUx.taxes.Comprobante) ? (com.belnovio.aux.auX.AUx.taxes.Comprobante) external : null;
        this.cfdiPaymentDocument =  (external instanceof com.belnovio.aux.auX.AUx.impuestos.Comprobante) ? (com.belnovio.aux.auX.AUx.impuestos.Comprobante) external : null;
    }

    /**
     * Picked when the static type is ComprobanteCFDI32. The other two typed fields keep their
     * default null, so only isCfdi32 is true.
     */
    public CfdiWrapper(com.belnovio.cfdi.complemento.ComprobanteCFDI32 external) {
        this.document = external;
        this.cfdi40Document =  external;
    }

    public CfdiWrapper(com.belnovio.aux.auX.AUx.taxes.Comprobante external) {
        this.document = external;
        this.cfdi33Document =  external;
    }


    public CfdiWrapper(com.belnovio.aux.auX.AUx.impuestos.Comprobante external) {
        this.document = external;
        this.cfdiPaymentDocument =  external;
    }

    /**
     * True only when cfdi40Document, the ComprobanteCFDI32 view, is set.
     */
    public boolean isCfdi32(){
        return this.cfdi40Document!=null;
    }

    public boolean isCfdi33(){
        return this.cfdi33Document!=null;
    }

    /**
     * True only when cfdiPaymentDocument, the impuestos.Comprobante view, is set.
     */
    public boolean isCfdi40(){
        return this.cfdiPaymentDocument!=null;
    }

    /**
     * Returns the same object held in document, typed as NodeAccessors.
     */
    public NodeAccessors getComprobante(){
        return this.document;
    }

    public com.belnovio.cfdi.complemento.ComprobanteCFDI32 getCfdi32(){
        return this.cfdi40Document;
    }


    public com.belnovio.aux.auX.AUx.taxes.Comprobante getCfdi33(){
        return this.cfdi33Document;
    }

    public com.belnovio.aux.auX.AUx.impuestos.Comprobante getCfdi40(){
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
     * NumCtaPago comes only from the 3.2 document. For the other kinds this returns an empty string
     * rather than null.
     */
    public String getNumCtaPago() {
        return this.isCfdi32()? this.getCfdi32().getNumCtaPago() : StringUtils.EMPTY;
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
     * trimToEmpty turns a null certificate number into an empty string and strips surrounding
     * whitespace, so " 0001 " becomes "0001".
     */
    public String getNoCertificado() {
        return StringUtils.trimToEmpty(this.document.getNoCertificado());
    }



    public String getDescuento() {
        return this.document.getDescuento();
    }



    public String getMotivoDescuento() {
       return this.isCfdi32()? this.cfdi40Document.getMotivoDescuento() : StringUtils.EMPTY;
    }



    public String getConfirmacion() {
        // The 3.3 view is checked first, then the 4.0 view. Any other kind yields null, which
        // trimToEmpty turns into an empty string, so the result is never null and a
        // whitespace-only value also becomes empty.
        return StringUtils.trimToEmpty(this.isCfdi33()? this.getCfdi33().getConfirmacion() : this.isCfdi40()? this.getCfdi40().getConfirmacion() : null);
    }

    /**
     * Checks the 3.3 document before the 4.0 one. Returns null for a 3.2 document.
     */
    public String getTipoDeComprobante() {
        return this.isCfdi33()? this.getCfdi33().getTipoDeComprobante() :
                this.isCfdi40()? this.getCfdi40().getTipoDeComprobante() : null;
    }

    /**
     * Emisor, receptor, complement and addenda are read straight from document, with no branch on
     * the kind.
     */
    public TaxBaseDetail getEmisor() {
        return this.document.getEmisorDetail();
    }

    public PairNode getReceptor(){
        return this.document.getReceptorNode();
    }

    public ComplementBase getComplemento() {
        return this.document.getComplement();
    }

    public ChildrenHolder getAddenda(){
        return this.document.getAddendaNode();
    }

    /**
     * Checks the typed documents in the order 3.2, 3.3, 4.0. getConceptos and the tax
     * getters use the same order.
     */
    public VersionedComplement getTfd() {
        return this.isCfdi32() ? this.getCfdi32().getComplemento().getTfd() :
                this.isCfdi33()?this.getCfdi33().getComplemento().getTimbreFiscalDigital() : this.getCfdi40().getComplemento().getTfd();
    }

    /**
     * Each call streams the typed document's concepts into new Invoice objects, and the element
     * type of each list decides which Invoice constructor runs. The returned list is new on every
     * call, so changes to it do not reach the document.
     */
    public List<Invoice> getConceptos() {
        return this.isCfdi32()?
                this.getCfdi32().getConceptos().stream().map(x -> new Invoice(x)).collect(Collectors.toList()) : this.isCfdi33() ?
                this.getCfdi33().getConceptos().stream().map(x -> new Invoice(x)).collect(Collectors.toList()) :
                this.getCfdi40().getConceptos().stream().map(x -> new Invoice(x)).collect(Collectors.toList());
    }


    /**
     * @return Traslados del CFDI
     */
    public List<Item> getTraslados() {
        // A branch is taken only when its kind matches and both the impuestos node and its
        // traslados list are non-null. If any of these is missing, control falls through the later
        // checks to the empty list.
        if(this.isCfdi32() && this.getCfdi32().getImpuestos()!=null && this.getCfdi32().getImpuestos().getTraslados()!=null){
            return this.getCfdi32().getImpuestos().getTraslados().stream().map(x -> new Item(x)).collect(Collectors.toList());
        }else{
            if(this.isCfdi33() && this.getCfdi33().getImpuestos()!=null && this.getCfdi33().getImpuestos().getTraslados()!=null){
                return this.getCfdi33().getImpuestos().getTraslados().stream().map(x -> new Item(x)).collect(Collectors.toList());
            }else{
                if(this.isCfdi40() && this.getCfdi40().getImpuestos()!=null && this.getCfdi40().getImpuestos().getTraslados()!=null){
                    return this.getCfdi40().getImpuestos().getTraslados().stream().map(x -> new Item(x)).collect(Collectors.toList());
                }
            }
        }
        // Collections.emptyList is immutable, so callers must not add to a result that may be
        // empty.
        return Collections.emptyList();
    }


    /**
     * @return Retenciones del CFDI
     */
    public List<Item> getRetenciones() {
        // Same order and empty-list fallback as getTraslados, applied to retenciones.
        if(this.isCfdi32() && this.getCfdi32().getImpuestos()!=null && this.getCfdi32().getImpuestos().getRetenciones()!=null){
            return this.getCfdi32().getImpuestos().getRetenciones().stream().map(x -> new Item(x)).collect(Collectors.toList());
        }else{
            if(this.isCfdi33() && this.getCfdi33().getImpuestos()!=null && this.getCfdi33().getImpuestos().getRetenciones()!=null){
                return this.getCfdi33().getImpuestos().getRetenciones().stream().map(x -> new Item(x)).collect(Collectors.toList());
            }else{
                if(this.isCfdi40() && this.getCfdi40().getImpuestos()!=null && this.getCfdi40().getImpuestos().getRetenciones()!=null){
                    return this.getCfdi40().getImpuestos().getRetenciones().stream().map(x -> new Item(x)).collect(Collectors.toList());
                }
            }
        }
        return Collections.emptyList();
    }


    public List<Voucher> getPagos() {
        // Vouchers come only from the payments complement of the 3.3 or the 4.0 document. A 3.2
        // document always yields an empty list.
        if(this.isCfdi33() && this.getCfdi33().getComplemento().getPagos()!=null && this.getCfdi33().getComplemento().getPagos().getPagoList()!=null){
            return this.getCfdi33().getComplemento().getPagos().getPagoList().stream().map(x -> new Voucher(x)).collect(Collectors.toList());
        }else{
                if(this.isCfdi40() && this.getCfdi40().getComplemento().getPagos()!=null){
                    return this.getCfdi40().getComplemento().getPagos().getPagos().stream().map(x -> new Voucher(x)).collect(Collectors.toList());
                }
            }
        // Reached for a 3.2 document, or for a 3.3 or 4.0 document without a payments node, for
        // example a 3.3 document whose getPagos() returns null.
        return Collections.emptyList();
    }

}
