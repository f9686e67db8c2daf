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

    String series;

    String folio;

    String issueDate;

    String paymentMethod;

    String currency;

    String total;

    String subtotal;

    String discount;

    String version;

    String type;

    String place;




    /**
     * Traslados of the concept. Stays null, not empty, when the source has no taxes or no
     * traslados, so check for null before iterating.
     */
    List<Item> items;

    /**
     * Retenciones of the concept, with the same null-when-absent rule as items.
     */
    List<Item> taxes;

    com.belnovio.aux.cfdi.school.SchoolComplement emitter;

    com.belnovio.aux.cfdi.thirdparty.ThirdPartyComplement receiver;

    /**
     * Set only by the ConceptoCFDI40 constructor and null for the other sources.
     */
    ConceptoCuentaTerceroCFDI40 complement;


    /**
     * @param concept concepto sin impuestos propios
     */
    Invoice(ConceptoCFDI concept){
        // This source never sets series, folio, type or either tax list, so they stay null.
        this.setIssueDate(concept.getIssueDate());
        this.setPaymentMethod(concept.getPaymentMethod());
        this.setCurrency(concept.getCurrency());
        this.setTotal(concept.getTotal());
        this.setSubtotal(concept.getSubtotal());
        this.setDiscount(concept.getDiscount());
        this.setVersion(concept.getVersion());
        this.setPlace(concept.getPlace());
        if(concept.getComplement()!=null){
            this.setEmitter(concept.getComplement().getSchoolComplement());
            this.setReceiver(concept.getComplement().getThirdPartyComplement());
        }
    }

    Invoice(ConceptItem concept){
        this.setSeries(concept.getSeries());
        this.setFolio(concept.getFolio());
        this.setIssueDate(concept.getIssueDate());
        this.setPaymentMethod(concept.getPaymentMethod());
        this.setCurrency(concept.getCurrency());
        this.setTotal(concept.getTotal());
        this.setSubtotal(concept.getSubtotal());
        this.setDiscount(concept.getDiscount());
        this.setVersion(concept.getVersion());
        // Type is explicitly null for this source. Only the ConceptoCFDI40 constructor fills it,
        // from ObjetoImp.
        this.setType(null);
        this.setPlace(concept.getPlace());
        if(concept.getTaxes()!=null){
            if(concept.getTaxes().getTraslados()!=null){
                // The list is created only when traslados exist. It is then filled with one Item
                // per element, in source order.
                this.setItems(new ArrayList<Item>());
                concept.getTaxes().getTraslados().forEach( m -> this.getItems().add( new Item(m)));
            }
            if(concept.getTaxes().getRetenciones()!=null){
                this.setTaxes(new ArrayList<Item>());
                concept.getTaxes().getRetenciones().forEach( m -> this.getTaxes().add( new Item(m)));
            }
        }
        if(concept.getComplement()!=null){
            this.setEmitter(concept.getComplement().getSchoolComplement());
            this.setReceiver(concept.getComplement().getThirdPartyComplement());
        }



    }

    Invoice(ConceptoCFDI40 concept){
        this.setSeries(concept.getSeries());
        this.setFolio(concept.getFolio());
        this.setIssueDate(concept.getIssueDate());
        this.setPaymentMethod(concept.getPaymentMethod());
        this.setCurrency(concept.getCurrency());
        this.setTotal(concept.getTotal());
        this.setSubtotal(concept.getSubtotal());
        this.setDiscount(concept.getDiscount());
        this.setVersion(concept.getVersion());
        this.setType(concept.getObjetoImp());
        this.setPlace(concept.getPlace());
        if(concept.getImpuestos()!=null){
            if(concept.getImpuestos().getTraslados()!=null){
                this.setItems(new ArrayList<Item>());
                concept.getImpuestos().getTraslados().forEach( m -> this.getItems().add( new Item(m)));
            }
            if(concept.getImpuestos().getRetenciones()!=null){
                this.setTaxes(new ArrayList<Item>());
                concept.getImpuestos().getRetenciones().forEach( m -> this.getTaxes().add( new Item(m)));
            }
        }
        // Only the emitter is taken from the concept complement here. Receiver stays null for this
        // source.
        if(concept.getComplementoConcepto()!=null){
            this.setEmitter(concept.getComplementoConcepto().getSchoolComplement());
        }
        this.setComplement(concept.getCuentaTerceros());
    }

}
