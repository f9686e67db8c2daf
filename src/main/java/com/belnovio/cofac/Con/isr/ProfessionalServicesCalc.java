package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoDto;

import java.time.YearMonth;

/**
 * Cálculo directo de ingresos/egresos para servicios profesionales (honorarios).
 * 
 * <p>Esta clase extiende {@link BusinessActivityTaxPanel} con los textos, la clave
 * de habilitación y la clave de configuración propias de servicios profesionales.</p>
 * 
 * @see BusinessActivityTaxPanel
 */
public class ProfessionalServicesCalc extends BusinessActivityTaxPanel {

    /**
     * Returns the panel title.
     *
     * @return title.
     */
    @Override
    public String getTitle() {
        return "Impuestos » Servicios Profesionales";
    }

    /**
     * Returns the panel description.
     *
     * @return Description.
     */
    @Override
    public String getDescription() {
        return "Cálculo directo de ingresos/egresos para servicios profesionales (honorarios)";
    }

    /**
     * Returns whether the calculation is enabled.
     *
     * @return {@code true} if the calculator reports the feature as enabled, {@code false} otherwise.
     */
    @Override
    protected boolean isCalculationEnabled() {
        // The feature key is used as it stands; the calculation is enabled only when the
        // calculator reports this feature as on.
        return this.getCatalogoDao().existePorClave( "__335__"  );
    }

    /**
     * Returns the disabled message.
     *
     * @return Message to show.
     */
    @Override
    protected String getDisabledMessage() {
        return "El cálculo provisional para servicios profesionales desde ingresos/egresos no está habilitado";
    }

    /**
     * Returns the setting key.
     *
     * @return setting key.
     */
    @Override
    protected String getSettingKey() {
        // The setting key is returned as a literal and is distinct from the feature key checked in
        // isCalculationEnabled.
        return "__350__";
    }

    @Override
    protected String getActivityName() {
        // This returns the same text as getActivityLabel; keep the two in step if they are meant
        // to match.
        return "Servicios Profesionales";
    }

    @Override
    protected CalculoDirectoDto getDirectCalculation(YearMonth period) {
        // No result is kept here: every call asks the query facade again for the given period, with
        // false as the second argument.
        return getCatalogoDao().calcularDirectoMesAlterno( period, false );
    }

    @Override
    protected String getActivityLabel() {
        // This is identical to getActivityName.
        return "Servicios Profesionales";
    }
}
