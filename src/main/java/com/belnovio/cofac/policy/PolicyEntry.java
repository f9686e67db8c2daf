package com.belnovio.cofac.policy;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

/**
 * Representa una partida que consiste en una anotación en un libro contable de una transacción anotando sus cantidades y afectando
 * las diversas cuentas. Contiene el conjunto de transacciones registradas para una póliza.
 */
public class PolicyEntry {

    /**
     * Record number, date and concept are required and must be non-null when written. The date is
     * a plain string, so its format is whatever the caller supplies.
     */
    @Attribute( required = true, name = "NumUnIdenPol" )
    String recordNumber;

    @Attribute( required = true, name = "Fecha" )
    String date;

    @Attribute( required = true, name = "Concepto" )
    String concept;

    /**
     * Required inline list. Each movement is written directly under this entry's element and
     * qualified with PLZ. A null list makes writing fail.
     */
    @ElementList( required = true, name = "Transaccion", entry = "Transaccion", inline = true )
    @Namespace( reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/PolizasPeriodo", prefix = "PLZ" )
    List<AccountMovement> transactions;

    public String getRecordNumber() {
        return this.recordNumber;
    }

    public void setRecordNumber( String value ) {
        this.recordNumber = value;
    }

    public String getDate() {
        return this.date;
    }

    public void setDate( String value ) {
        this.date = value;
    }

    public String getConcept() {
        return this.concept;
    }

    public void setConcept( String value ) {
        this.concept = value;
    }

    public List<AccountMovement> getTransactions() {
        return this.transactions;
    }

    public void setTransactions( List<AccountMovement> value ) {
        this.transactions = value;
    }
}
