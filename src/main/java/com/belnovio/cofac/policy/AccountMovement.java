/*
 * Maps one transaction line of a policy entry to and from XML with the Simple XML framework. Five
 * required attributes carry the account number, its description, the concept and the debit and
 * credit figures. Six optional inline lists hold the supporting voucher and payment records, one
 * list each for the CfdiReference, UuidInvoiceReference, ForeignInvoiceReference, ChequeRecord,
 * TransferRecord and PaymentRecord types. PolicyEntry holds these objects in its required
 * Transaccion list, and the class itself has no logic beyond the annotated fields and plain
 * accessors.
 */
package com.belnovio.cofac.policy;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

/**
 * Contiene la información correspondiente a la transacción que se afectó en la cuenta del catálogo de cuentas.
 */
public class AccountMovement {

    /**
     * Every attribute marked required must be non-null when the object is written, or the
     * serializer fails; the framework reads and sets these package-private fields directly by
     * reflection rather than through the accessors.
     */
    @Attribute( required = true, name = "NumCta" )
    String accountNumber;

    @Attribute( required = true, name = "DesCta" )
    String accountDescription;

    @Attribute( required = true, name = "Concepto" )
    String concept;

    /**
     * Debit and credit are kept as text, so nothing here parses them, rounds them or checks that
     * one of them is zero; whatever string is set is written as is.
     */
    @Attribute( required = true, name = "Debe" )
    String debit;

    @Attribute( required = true, name = "Haber" )
    String credit;

    /**
     * With inline set, each voucher becomes a CompNal child placed directly under the transaction
     * in the PLZ namespace, with no wrapping element; because the list is optional, a null list is
     * left out of the output and stays null after reading a transaction that has none.
     */
    @ElementList( required = false, name = "CompNal", entry = "CompNal", inline = true )
    @Namespace( reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/PolizasPeriodo", prefix = "PLZ" )
    List<UuidInvoiceReference> nationalVouchers;

    @ElementList( required = false, name = "CompNalOtr", entry = "CompNalOtr", inline = true )
    @Namespace( reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/PolizasPeriodo", prefix = "PLZ" )
    List<CfdiReference> nationalOtherVouchers;

    @ElementList( required = false, name = "CompExt", entry = "CompExt", inline = true )
    @Namespace( reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/PolizasPeriodo", prefix = "PLZ" )
    List<ForeignInvoiceReference> foreignVouchers;

    @ElementList( required = false, name = "Cheque", entry = "Cheque", inline = true )
    @Namespace( reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/PolizasPeriodo", prefix = "PLZ" )
    List<ChequeRecord> chequeRecords;

    @ElementList( required = false, name = "Transferencia", entry = "Transferencia", inline = true )
    @Namespace( reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/PolizasPeriodo", prefix = "PLZ" )
    List<TransferRecord> transferRecords;

    @ElementList( required = false, name = "OtrMetodoPago", entry = "OtrMetodoPago", inline = true )
    @Namespace( reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/PolizasPeriodo", prefix = "PLZ" )
    List<PaymentRecord> otherPaymentRecords;

    public String getAccountNumber() {
        return this.accountNumber;
    }

    public void setAccountNumber( String value ) {
        this.accountNumber = value;
    }

    public String getAccountDescription() {
        return this.accountDescription;
    }

    public void setAccountDescription( String value ) {
        this.accountDescription = value;
    }

    public String getConcept() {
        return this.concept;
    }

    public void setConcept( String value ) {
        this.concept = value;
    }

    public String getDebit() {
        return this.debit;
    }

    public void setDebit( String value ) {
        this.debit = value;
    }

    public String getCredit() {
        return this.credit;
    }

    public void setCredit( String value ) {
        this.credit = value;
    }

    /**
     * Returns the field itself, which is null when no such children were read or set, so callers
     * must check before iterating; the same holds for every list getter in this class.
     */
    public List<UuidInvoiceReference> getNationalVouchers() {
        return this.nationalVouchers;
    }

    /**
     * Stores the given reference without copying it, so later changes to the passed list show up
     * in what is written.
     */
    public void setNationalVouchers( List<UuidInvoiceReference> value ) {
        this.nationalVouchers = value;
    }

    public List<CfdiReference> getNationalOtherVouchers() {
        return this.nationalOtherVouchers;
    }

    public void setNationalOtherVouchers( List<CfdiReference> value ) {
        this.nationalOtherVouchers = value;
    }

    public List<ForeignInvoiceReference> getForeignVouchers() {
        return this.foreignVouchers;
    }

    public void setForeignVouchers( List<ForeignInvoiceReference> value ) {
        this.foreignVouchers = value;
    }

    public List<ChequeRecord> getChequeRecords() {
        return this.chequeRecords;
    }

    public void setChequeRecords( List<ChequeRecord> value ) {
        this.chequeRecords = value;
    }

    public List<TransferRecord> getTransferRecords() {
        return this.transferRecords;
    }

    public void setTransferRecords( List<TransferRecord> value ) {
        this.transferRecords = value;
    }

    public List<PaymentRecord> getOtherPaymentRecords() {
        return this.otherPaymentRecords;
    }

    public void setOtherPaymentRecords( List<PaymentRecord> value ) {
        this.otherPaymentRecords = value;
    }
}
