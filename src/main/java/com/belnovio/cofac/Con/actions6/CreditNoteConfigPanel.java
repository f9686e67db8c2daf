/*
 * Fills the hooks of ImpuestosFoliosPanel with the credit-note texts: an empty description and
 * title, a section title, a label, the category string and the catalog key "Nota de Crédito".
 */
package com.belnovio.cofac.Con.actions6;

public class CreditNoteConfigPanel extends ImpuestosFoliosPanel {

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    protected String getTaxesTitle() {
        return "Configuraciones para la Generación de Notas de Crédito";
    }

    @Override
    protected String getTaxesLabel() {
        return "Genero Notas de Crédito";
    }

    @Override
    protected String getCategory() {
        return "__0203__";
    }

    @Override
    protected String getCatalogKey() {
        return "Nota de Crédito";
    }

}
