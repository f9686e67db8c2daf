/*
 * Copies the fields of a DoctoRelacionado, from either the pagos10 or the pagos20 package, into
 * one flat object whose getters and setters Lombok generates. Voucher builds one Detail for each
 * element of a payment's related-document list.
 */
package com.belnovio.cfdi.wrapper;

import com.belnovio.aux.cfdi.pagos10.DoctoRelacionado;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 *  Related document
 */
@Getter
@Setter
public class Detail {

    String idDocumento;

    String serie;

    String folio;

    String moneda;

    String tipoCambio;

    String metodoDePagoDR;

    String numParcialidad;

    String impSaldoAnt;

    String impPagado;

    String impSaldoInsoluto;

    String objetoImp;


    /**
     * Null unless the pagos20 source has an ImpuestosDR node with a traslados list. An empty
     * source list gives an empty list, not null.
     */
    List<Item> traslados;

    List<Item> retenciones;


    /**
     * @param doc DoctoRelacionado
     */
    Detail(DoctoRelacionado doc){
        // Pagos 1.0 documents carry no taxes or ObjetoImpDR, so traslados, retenciones and
        // objetoImp stay null.
        this.setIdDocumento(doc.getIdDocumento());
        this.setSerie(doc.getSerie());
        this.setFolio(doc.getFolio());
        this.setMoneda(doc.getMonedaDR());
        this.setTipoCambio(doc.getTipoCambioDR());
        this.setMetodoDePagoDR(doc.getMetodoDePagoDR());
        this.setNumParcialidad(doc.getNumParcialidad());
        this.setImpSaldoAnt(doc.getImpSaldoAnt());
        this.setImpPagado(doc.getImpPagado());
        this.setImpSaldoInsoluto(doc.getImpSaldoInsoluto());
    }

    /**
     * Besides the shared amounts, this constructor also reads ObjetoImpDR and the DR taxes.
     */
    Detail(com.belnovio.cfdi.pagos20.DoctoRelacionado doc){
        this.setIdDocumento(doc.getIdDocumento());
        this.setSerie(doc.getSerie());
        this.setFolio(doc.getFolio());
        this.setMoneda(doc.getMonedaDR());
        // EquivalenciaDR is stored in tipoCambio so both payment versions expose it under one
        // field. metodoDePagoDR stays null for this source.
        this.setTipoCambio(doc.getEquivalenciaDR());
        this.setNumParcialidad(doc.getNumParcialidad());
        this.setImpSaldoAnt(doc.getImpSaldoAnt());
        this.setImpPagado(doc.getImpPagado());
        this.setImpSaldoInsoluto(doc.getImpSaldoInsoluto());
        this.setObjetoImp(doc.getObjetoImpDR());
        // The tax lists are built only when the ImpuestosDR node exists, and each only when its
        // own source list exists, so either list can be null independently of the other.
        if(doc.getImpuestosDR()!=null){
            if(doc.getImpuestosDR().getTraslados()!=null){
                // The list must be created before forEach, because the lambda appends through
                // getTraslados and would otherwise hit a null list.
                this.setTraslados(new ArrayList<Item>());
                doc.getImpuestosDR().getTraslados().forEach( m -> this.getTraslados().add( new Item(m)));
            }
            if(doc.getImpuestosDR().getRetenciones()!=null){
                this.setRetenciones(new ArrayList<Item>());
                doc.getImpuestosDR().getRetenciones().forEach( m -> this.getRetenciones().add( new Item(m)));
            }
        }
    }

}
