/*
 * Taxes panel subclass that supplies the heading and label for the taxes section, the category
 * string and the catalog key "Factura", which ImpuestosFoliosPanel reads through these overrides.
 */
package com.belnovio.cofac.Con.actions6;

public class InvoiceConfigPage extends ImpuestosFoliosPanel {

  @Override
  public String getTitle() {
    return "";
  }

  @Override
  public String getDescription() {
    return "";
  }

  @Override
  protected String getTaxesTitle() {
    return "Configuraciones para la Generación de Facturas";
  }

  @Override
  protected String getTaxesLabel() {
    return "Genero Facturas";
  }

  @Override
  protected String getCategory() {
    return "__0200__";
  }

  @Override
  protected String getCatalogKey() {
    return "Factura";
  }
}
