package com.belnovio.cofac.update.spi;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.main.logging.LogAppender;

import java.math.BigDecimal;
import java.util.List;

/**
 * Actualizacion que modifica la base de datos
 */
public interface UpdateStep {

    // version de la base de datos de la actualizacion
    BigDecimal getVersion();

    /**
     * Runs once for the whole database, before or apart from any per-company work.
     */
    void applyGlobal();

    void applyToCompanies();

    void applyToCompany(EmpresaDto empresaDto);

    /**
     * May be null until a listener is set; steps append progress text to it.
     */
    LogAppender getListener();

    // lista de excepciones al ejecutar
    List<Exception> getErrors();

    // si se debe ejecutar o no
    boolean isEnabled();

    /**
     * Kept alongside isEnabled; CompanyUpdater returns the opposite of isEnabled by default.
     */
    boolean isDisabled();

    void vacuumDatabase();

}
