/*
 * Configures an inherited direct income and expense calculation screen for professional-service
 * fees. It supplies the title, description, label and category texts, the feature check that
 * enables the screen and the message shown when it is disabled. Each month's calculation is
 * delegated to the calculation service.
 */
package com.belnovio.cofac.ieps.ui;

import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoDto;

import java.time.YearMonth;

public class ServiciosProfesionalesPanel extends EntrepreneurialActivity {

    @Override
    public String getTitle() {
        return "Impuestos » Servicios Profesionales";
    }

    @Override
    public String getDescription() {
        return "Cálculo directo de ingresos/egresos para servicios profesionales (honorarios)";
    }

    @Override
    protected boolean isEnabled() {
        return getCalculoService().hasFeature("__335__");
    }

    @Override
    protected String getDisabledMessage() {
        return "El cálculo provisional para servicios profesionales desde ingresos/egresos no está habilitado";
    }

    /**
     * A different feature code from the one isEnabled checks.
     */
    @Override
    protected String getFeatureCode() {
        return "__350__";
    }

    @Override
    protected String getLabel() {
        return "Servicios Profesionales";
    }
    
    @Override
    protected CalculoDirectoDto calculateDirect(YearMonth mes) {
        return getCalculoService().calculateDirect(mes, false);
    }

    @Override
    protected String getCategory() {
        return "Servicios Profesionales";
    }
}
