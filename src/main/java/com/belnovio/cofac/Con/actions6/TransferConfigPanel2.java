/*
 * Fills the hooks of ImpuestosFoliosPanel with the Traslado texts: an empty description and title,
 * a section title, a label, the category string and the catalog key "Traslado".
 */
package com.belnovio.cofac.Con.actions6;

public class TransferConfigPanel2 extends ImpuestosFoliosPanel {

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
        return "Configuraciones para la Generación de Traslados";
    }

    @Override
    protected String getTaxesLabel() {
        return "Genero CFDI de Traslado";
    }

    @Override
    protected String getCategory() {
        return "__0209__";
    }

    @Override
    protected String getCatalogKey() {
        return "Traslado";
    }
}
