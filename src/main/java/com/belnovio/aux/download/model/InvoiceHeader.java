/*
 * Plain mutable summary of an invoice header: version, folio, date, payment method and currency as
 * strings, plus a list of concept strings, set through either constructor or the setters.
 */
package com.belnovio.aux.download.model;

import java.util.List;

public class InvoiceHeader {
    String version;

    String folio;

    /**
     * The date is kept as a String, so its format is whatever the producer supplies; nothing here
     * parses or checks it.
     */
    String date;

    String paymentMethod;

    String currency;

    List<String> concepts;

    public InvoiceHeader() {
    }

    /**
     * Stores the concepts list reference as given, so it is shared with the caller; passing null
     * makes getConcepts return null.
     */
    public InvoiceHeader(String version, String folio, String date, String paymentMethod, String currency, List<String> concepts) {
        this.version = version;
        this.folio = folio;
        this.date = date;
        this.paymentMethod = paymentMethod;
        this.currency = currency;
        this.concepts = concepts;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFolio() {
        return folio;
    }

    public void setFolio(String folio) {
        this.folio = folio;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public List<String> getConcepts() {
        return concepts;
    }

    public void setConcepts(List<String> concepts) {
        this.concepts = concepts;
    }
}
