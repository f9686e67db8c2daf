/*
 * Subclass of ImpuestosFoliosPanel that supplies only text and keys: the taxes title, the checkbox
 * label, a category key and a catalog key. Its own title and description are empty strings.
 */
package com.belnovio.cofac.Con.actions6;

/**
 * Taxes and folios settings of the fee receipts (Recibos de Honorarios); it only supplies titles and
 * keys to ImpuestosFoliosPanel.
 */
public class HonorariosConfigPanel extends ImpuestosFoliosPanel {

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
        return "Configuraciones para la Generación de Recibos de Honorarios";
    }

    @Override
    protected String getTaxesLabel() {
        return "Genero Recibos de Honorarios";
    }

    @Override
    protected String getCategory() {
        // Returned as is to the superclass; nothing in this class interprets it.
        return "__0201__";
    }

    @Override
    protected String getCatalogKey() {
        return "Honorarios";
    }
}
