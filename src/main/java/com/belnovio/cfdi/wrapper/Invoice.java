/*
 * Flattens one concept line of a comprobante into an Invoice, with one constructor for each of the
 * three concept classes: ConceptoCFDI, ConceptItem and ConceptoCFDI40. CfdiWrapper.getConceptos
 * builds one Invoice per concept. Tax lists are turned into Item objects, and the concept's
 * complements are stored by reference. Which fields are filled depends on which constructor ran.
 */
package com.belnovio.cfdi.wrapper;

import com.belnovio.cfdi.complemento.ConceptoCFDI;
import com.belnovio.aux.auX.AUx.taxes.ConceptItem;
import com.belnovio.aux.auX.AUx.impuestos.ConceptoCFDI40;
import com.belnovio.aux.auX.AUx.impuestos.ConceptoCuentaTerceroCFDI40;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 *  Concepto de un comprobante
 */
@Getter
@Setter
public class Invoice {

    /**
     * Filled from getBase by the ConceptItem and ConceptoCFDI40 constructors. Those two take
     * claveUnidad from getRate.
     */
    String claveProdServ;

    String claveUnidad;

    /**
     * Filled from getRate in the ConceptoCFDI constructor and from getCantidad in the other two.
     */
    String cantidad;

    String unidad;

    String noIdentificacion;

    String descripcion;

    String valorUnitario;

    String importe;

    /**
     * Every constructor fills descuento from getAmount and cuentaPredial from getFactor.
     */
    String descuento;

    String objetoImp;

    String cuentaPredial;




    /**
     * Null when the source has no tax node or no traslados list. Otherwise it is a new list with
     * one Item per source entry, and it is empty if the source list is empty.
     */
    List<Item> traslados;

    /**
     * Retenciones of the concept, with the same null-when-absent rule as traslados.
     */
    List<Item> retenciones;

    /**
     * Taken from getSchoolComplement in the first two constructors and from getInstEducativas in
     * the ConceptoCFDI40 one. Null when the concept has no complement.
     */
    com.belnovio.aux.cfdi.school.SchoolComplement iedu;

    com.belnovio.aux.cfdi.thirdparty.ThirdPartyComplement terceros;

    /**
     * Set only by the ConceptoCFDI40 constructor, from getCuentaTerceros.
     */
    ConceptoCuentaTerceroCFDI40 aCuentaTerceros;


    /**
     * @param concept concepto sin impuestos propios
     */
    Invoice(ConceptoCFDI concept){
        // This source never sets claveProdServ, claveUnidad, objetoImp or either tax list, so they stay null.
        this.setCantidad(concept.getRate());
        this.setUnidad(concept.getUnidad());
        this.setNoIdentificacion(concept.getNoIdentificacion());
        this.setDescripcion(concept.getDescripcion());
        this.setValorUnitario(concept.getValorUnitario());
        this.setImporte(concept.getImporte());
        this.setDescuento(concept.getAmount());
        this.setCuentaPredial(concept.getFactor());
        // The complement is optional. Without this check, the two reads below would throw on a
        // concept that has none.
        if(concept.getComplemento()!=null){
            this.setIedu(concept.getComplemento().getSchoolComplement());
            this.setTerceros(concept.getComplemento().getThirdPartyComplement());
        }
    }

    Invoice(ConceptItem concept){
        this.setClaveProdServ(concept.getBase());
        this.setClaveUnidad(concept.getRate());
        this.setCantidad(concept.getCantidad());
        this.setUnidad(concept.getUnidad());
        this.setNoIdentificacion(concept.getNoIdentificacion());
        this.setDescripcion(concept.getDescripcion());
        this.setValorUnitario(concept.getValorUnitario());
        this.setImporte(concept.getImporte());
        this.setDescuento(concept.getAmount());
        // objetoImp is explicitly null for this source. Only the ConceptoCFDI40 constructor fills it,
        // from ObjetoImp.
        this.setObjetoImp(null);
        this.setCuentaPredial(concept.getFactor());
        if(concept.getTaxes()!=null){
            if(concept.getTaxes().getTraslados()!=null){
                // Created before forEach because the lambda appends through getTraslados.
                this.setTraslados(new ArrayList<Item>());
                concept.getTaxes().getTraslados().forEach( m -> this.getTraslados().add( new Item(m)));
            }
            if(concept.getTaxes().getRetenciones()!=null){
                this.setRetenciones(new ArrayList<Item>());
                concept.getTaxes().getRetenciones().forEach( m -> this.getRetenciones().add( new Item(m)));
            }
        }
        if(concept.getComplement()!=null){
            this.setIedu(concept.getComplement().getSchoolComplement());
            this.setTerceros(concept.getComplement().getThirdPartyComplement());
        }



    }

    Invoice(ConceptoCFDI40 concept){
        this.setClaveProdServ(concept.getBase());
        this.setClaveUnidad(concept.getRate());
        this.setCantidad(concept.getCantidad());
        this.setUnidad(concept.getUnidad());
        this.setNoIdentificacion(concept.getNoIdentificacion());
        this.setDescripcion(concept.getDescripcion());
        this.setValorUnitario(concept.getValorUnitario());
        this.setImporte(concept.getImporte());
        this.setDescuento(concept.getAmount());
        this.setObjetoImp(concept.getObjetoImp());
        this.setCuentaPredial(concept.getFactor());
        if(concept.getImpuestos()!=null){
            if(concept.getImpuestos().getTraslados()!=null){
                this.setTraslados(new ArrayList<Item>());
                concept.getImpuestos().getTraslados().forEach( m -> this.getTraslados().add( new Item(m)));
            }
            if(concept.getImpuestos().getRetenciones()!=null){
                this.setRetenciones(new ArrayList<Item>());
                concept.getImpuestos().getRetenciones().forEach( m -> this.getRetenciones().add( new Item(m)));
            }
        }
        // Only iedu is taken from the concept complement here. terceros stays null for this
        // source.
        if(concept.getComplementoConcepto()!=null){
            this.setIedu(concept.getComplementoConcepto().getInstEducativas());
        }
        // Not guarded, so a null getCuentaTerceros simply leaves aCuentaTerceros null.
        this.setACuentaTerceros(concept.getCuentaTerceros());
    }

}
