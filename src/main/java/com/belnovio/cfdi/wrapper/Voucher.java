/*
 * Copies one payment, from a pagos10 Pago or a Pago20 node, into a flat object, and
 * CfdiWrapper.getPagos builds one Voucher per payment. Both constructors copy the same fifteen
 * payment attributes and turn related documents into Detail objects. Only the Pago20 constructor
 * also copies payment taxes into Item lists. Each constructor keeps its source node in its own
 * setter-less field, which hasSource and hasSourceNode test.
 */
package com.belnovio.cfdi.wrapper;

import com.belnovio.cfdi.pagos20.Pago20;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 *  Voucher (Payment)
 */
@Getter
@Setter
public class Voucher {

    String fechaPago;

    String formaDePago;

    String moneda;

    String tipoCambio;

    String monto;

    String numOperacion;

    String rfcEmisorCtaOrd;

    String nomBancoOrdExt;

    String ctaOrdenante;

    String rfcEmisorCtaBen;

    String ctaBeneficiario;

    String tipoCadPago;

    String certPago;

    String cadPago;

    String selloPago;

    /**
     * Never null after construction, because both constructors start it as an empty list before
     * adding one Detail per related document.
     */
    List<Detail> documentos;

    /**
     * Set only by the Pago20 constructor, and only when ImpuestosP and its traslados list exist.
     * Null otherwise.
     */
    List<Item> traslados;

    List<Item> retenciones;

    /**
     * Lombok generates only a getter here, so the source node can be set only by the constructor.
     */
    @Setter(AccessLevel.NONE)
    com.belnovio.aux.cfdi.pagos10.Pago original;

    @Setter(AccessLevel.NONE)
    Pago20 originalNode;

    /**
     *  Use for Pagos 1.0
     * @param p
     */
    Voucher(com.belnovio.aux.cfdi.pagos10.Pago p){
        this.setFechaPago(p.getFechaPago());
        this.setFormaDePago(p.getFormaDePagoP());
        this.setMoneda(p.getMonedaP());
        this.setTipoCambio(p.getTipoCambioP());
        this.setMonto(p.getMonto());
        this.setNumOperacion(p.getNumOperacion());
        this.setRfcEmisorCtaOrd(p.getRfcEmisorCtaOrd());
        this.setNomBancoOrdExt(p.getNomBancoOrdExt());
        this.setCtaOrdenante(p.getCtaOrdenante());
        this.setRfcEmisorCtaBen(p.getRfcEmisorCtaBen());
        this.setCtaBeneficiario(p.getCtaBeneficiario());
        this.setTipoCadPago(p.getTipoCadPago());
        this.setCertPago(p.getCertPago());
        this.setCadPago(p.getCadPago());
        this.setSelloPago(p.getSelloPago());
        this.setDocumentos(new ArrayList<Detail>());
        // Related documents are optional in this source. A null list leaves documentos empty.
        if(p.getDoctoRelacionados()!=null){
            p.getDoctoRelacionados().forEach( m -> this.getDocumentos().add( new Detail( m )));
        }
        this.original=p;
    }

    Voucher(Pago20 p){
        this.setFechaPago(p.getFechaPago());
        this.setFormaDePago(p.getFormaDePagoP());
        this.setMoneda(p.getMonedaP());
        this.setTipoCambio(p.getTipoCambioP());
        this.setMonto(p.getMonto());
        this.setNumOperacion(p.getNumOperacion());
        this.setRfcEmisorCtaOrd(p.getRfcEmisorCtaOrd());
        this.setNomBancoOrdExt(p.getNomBancoOrdExt());
        this.setCtaOrdenante(p.getCtaOrdenante());
        this.setRfcEmisorCtaBen(p.getRfcEmisorCtaBen());
        this.setCtaBeneficiario(p.getCtaBeneficiario());
        this.setTipoCadPago(p.getTipoCadPago());
        this.setCertPago(p.getCertPago());
        this.setCadPago(p.getCadPago());
        this.setSelloPago(p.getSelloPago());
        this.setDocumentos(new ArrayList<Detail>());
        p.getDoctosRelacionados().forEach( m -> this.getDocumentos().add( new Detail( m )));
        if(p.getImpuestosP()!=null){
            if(p.getImpuestosP().getTraslados()!=null){
                this.setTraslados(new ArrayList<Item>());
                p.getImpuestosP().getTraslados().forEach( m -> this.getTraslados().add( new Item(m)));
            }
            if(p.getImpuestosP().getRetenciones()!=null){
                this.setRetenciones(new ArrayList<Item>());
                p.getImpuestosP().getRetenciones().forEach( m -> this.getRetenciones().add( new Item(m)));
            }
        }

        this.originalNode =p;
    }

    /**
     * Exactly one of hasSource and hasSourceNode is true for any Voucher. Each constructor sets
     * only its own field, and each has already called a method on p, so p was not null.
     */
    public boolean hasSource(){
        return this.original!=null;
    }

    public boolean hasSourceNode(){
        return this.originalNode!=null;
    }

}
