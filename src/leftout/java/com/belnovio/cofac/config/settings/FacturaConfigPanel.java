/*
 * Specializes the stamping configuration panel for invoices by supplying its section title,
 * checkbox label, category key, stamper key and document type name; its subtitle and header text
 * are empty.
 */
package com.belnovio.cofac.config.settings;

public class FacturaConfigPanel extends StampingConfigPanel {
    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getHeaderText() {
        return "";
    }

    @Override
    protected String getTaxSectionTitle() {
        return "Configuraciones para la Generación de Facturas";
    }

    @Override
    protected String getCheckBoxLabel() {
        return "Genero Facturas";
    }

    @Override
    protected String getCategory() {
        return "__0200__";
    }

    @Override
    protected String getStamperKey() {
        return "__0220__";
    }

    @Override
    protected String getDocumentType() {
        return "Factura";
    }
}
