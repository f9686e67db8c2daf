package com.belnovio.cfdi.wrapper;

import com.belnovio.aux.cfdi.pagos10.DoctoRelacionado;
import com.belnovio.fiscal.xml.cfdi.complement.pagos20.DoctoRelacionado20;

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

    String monedaDR;

    String tipoCambioDR;

    String metodoDePagoDR;

    String numParcialidad;

    String impSaldoAnt;

    String impPagado;

    String impSaldoInsoluto;

    String objetoImpDR;


    List<Item> traslados;

    List<Item> retenciones;


    /**
     * @param doc DoctoRelacionado
     */
    Detail(DoctoRelacionado doc){
        // Pagos 1.0 documents carry no taxes or ObjetoImpDR, so traslados, retenciones and
        // objetoImpDR stay null.
        this.setIdDocumento(doc.getIdDocumento());
        this.setSerie(doc.getSerie());
        this.setFolio(doc.getFolio());
        this.setMonedaDR(doc.getMonedaDR());
        this.setTipoCambioDR(doc.getTipoCambioDR());
        this.setMetodoDePagoDR(doc.getMetodoDePagoDR());
        this.setNumParcialidad(doc.getNumParcialidad());
        this.setImpSaldoAnt(doc.getImpSaldoAnt());
        this.setImpPagado(doc.getImpPagado());
        this.setImpSaldoInsoluto(doc.getImpSaldoInsoluto());
    }

    Detail(DoctoRelacionado20 doc){
        this.setIdDocumento(doc.getIdDocumento());
        this.setSerie(doc.getSerie());
        this.setFolio(doc.getFolio());
        this.setMonedaDR(doc.getMonedaDR());
        // EquivalenciaDR is stored in tipoCambioDR so both payment versions expose it under one
        // field. metodoDePagoDR stays null for this source.
        this.setTipoCambioDR(doc.getEquivalenciaDR());
        this.setNumParcialidad(doc.getNumParcialidad());
        this.setImpSaldoAnt(doc.getImpSaldoAnt());
        this.setImpPagado(doc.getImpPagado());
        this.setImpSaldoInsoluto(doc.getImpSaldoInsoluto());
        this.setObjetoImpDR(doc.getObjetoImpDR());
        if(doc.getImpuestosDR()!=null){
            if(doc.getImpuestosDR().getTrasladosDR()!=null){
                // Each tax list is created only when present in the source and stays null
                // otherwise.
                this.setTraslados(new ArrayList<Item>());
                doc.getImpuestosDR().getTrasladosDR().forEach( m -> this.getTraslados().add( new Item(m)));
            }
            if(doc.getImpuestosDR().getRetencionesDR()!=null){
                this.setRetenciones(new ArrayList<Item>());
                doc.getImpuestosDR().getRetencionesDR().forEach( m -> this.getRetenciones().add( new Item(m)));
            }
        }
    }

}
