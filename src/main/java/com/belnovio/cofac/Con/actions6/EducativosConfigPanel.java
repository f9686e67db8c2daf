/*
 * ImpuestosFoliosPanel variant for schools. Through overrides it supplies the section title, the
 * label text, the category code and the catalog key "Escuelas". It returns an empty title and an
 * empty description.
 */
package com.belnovio.cofac.Con.actions6;

/**
 * Configuraicón para las escuelas.
 *
 *
 */
public class EducativosConfigPanel extends ImpuestosFoliosPanel {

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
        return "Configuraciones para la Generación de"
                + " Recibos Educativos";
    }

    @Override
    protected String getTaxesLabel() {
        return "Genero CFDI de Escuelas";
    }

    @Override
    protected String getCategory() {
        return "__0205__";
    }

    @Override
    protected String getCatalogKey() {
        return "Escuelas";
    }
}
