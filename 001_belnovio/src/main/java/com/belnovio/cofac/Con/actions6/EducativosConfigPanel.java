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
    public String getHelpText() {
        return "";
    }

    @Override
    protected String getSectionTitle() {
        return "Configuraciones para la Generación de"
                + " Recibos Educativos";
    }

    @Override
    protected String getEnableLabel() {
        return "Genero CFDI de Escuelas";
    }

    /**
     * Must differ from DonativosConfigPanel's key. The subclasses share all base panel behaviour
     * and differ only in these values.
     */
    @Override
    protected String getConfigKey() {
        return "__0205__";
    }

    @Override
    protected String getDocumentName() {
        return "Escuelas";
    }
}
