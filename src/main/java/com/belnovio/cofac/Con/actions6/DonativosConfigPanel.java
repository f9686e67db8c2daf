/*
 * ImpuestosFoliosPanel variant for donation receipts. Through overrides it supplies the section
 * title, the label text, the category code and the catalog key "Donativo". It returns an empty
 * title and an empty description.
 */
package com.belnovio.cofac.Con.actions6;

/**
 * Configuración para los recibos de donación.
 *
 *
 */
public class DonativosConfigPanel extends ImpuestosFoliosPanel {

    //~ Methods ----------------------------------------------------------------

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
        return "Configuraciones para la Generación de "
                + "Donativos";
    }

    @Override
    protected String getTaxesLabel() {
        return "Genero Recibos de Donativos Deducibles de Impuestos";
    }

    @Override
    protected String getCategory() {
        return "__0204__";
    }

    @Override
    protected String getCatalogKey() {
        return "Donativo";
    }
}
