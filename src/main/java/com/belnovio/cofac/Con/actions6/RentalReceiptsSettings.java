/*
 * Version of ImpuestosFoliosPanel for rental receipts: it supplies the taxes section title and
 * label, the category key and the catalog key, and returns empty strings for title and
 * description.
 */
package com.belnovio.cofac.Con.actions6;

public class RentalReceiptsSettings extends ImpuestosFoliosPanel {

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
        return "Configuraciones para la Generación de Recibos de Arrendamiento";
    }

    @Override
    protected String getTaxesLabel() {
        return "Genero Recibos de Arrendamiento";
    }
    
    @Override
    protected String getCategory() {
        return "__0202__";
    }
    @Override
    protected String getCatalogKey() {
        return "Arrendamiento";
    }
}
