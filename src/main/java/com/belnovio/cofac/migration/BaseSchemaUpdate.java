package com.belnovio.cofac.migration;

import com.belnovio.cofac.dto.global.EmpresaDto;

import java.math.BigDecimal;

import org.springframework.context.ApplicationContext;

/**
 * Clase de conveniencia para actualizaciones que hereden de esta clase bastará con implementar applyCompanyChanges()
 * en esta clase ya se implementan las otras operaciones para que no sean necesarias.
 *
 */
public abstract class BaseSchemaUpdate extends DatabaseUpdate {

    /**
     * Passes the version straight to DatabaseUpdate. The class is abstract, so only subclasses are
     * built, and they may override just applyCompanyChanges.
     */
    protected BaseSchemaUpdate(BigDecimal version, ApplicationContext context) {
            super(version, context);
    }

    @Override
    protected void applyGlobalChanges() {
	// Esta clase no requiere de cambios a nivel de tabla global.
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto company, String schema) {
    // Lógica a implementar por sub clases que lo ocupen.
    }

    /**
     * Returns false unless a subclass overrides it.
     */
    @Override
    public boolean isRequired() {
        return false;
    }

}
