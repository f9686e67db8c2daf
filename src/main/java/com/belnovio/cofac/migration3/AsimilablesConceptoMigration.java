/*
 * Registers a global-only update that asks for the asimilables formula update and then saves
 * payroll concept clave 130 as a virtual, capturable perception. The per-company step does nothing
 * at this version.
 */
package com.belnovio.cofac.migration3;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

/**
 * Version 2.50, the lowest in this package.
 */
public class AsimilablesConceptoMigration extends DatabaseUpdate {

    public AsimilablesConceptoMigration(ApplicationContext applicationContext) {
        super(NumericUtils.newBg(2.50), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
        // The formula update is requested before the concept is inserted.
        getListener().onMessage("Actualizando fórmula para el cálculo de asimilables...");
        addAsimilablesFormulaUpdate();
        // Inserts clave 130 without a lookup first. DiaDescansoMigration (2.52) creates it only
        // when absent.
        ConceptoNominaDto conceptoNominaDto = new ConceptoNominaDto();
        // Clave 130 with tipo Percepcion is the same pair DiaDescansoMigration filters on, so its
        // later lookup finds this concept.
        conceptoNominaDto.setClave("130");
        conceptoNominaDto.setDescripcion("Ajuste al Sueldo por Asimilados a Salarios");
        conceptoNominaDto.setTipo("Percepcion");
        conceptoNominaDto.setVirtual(true);
        conceptoNominaDto.setCapturable(true);
        // Both SAT fields are set to empty strings rather than left unset, the same as the virtual
        // concepts in ConceptosRetroactivoMigration.
        conceptoNominaDto.setSatClave("");
        conceptoNominaDto.setSatDescripcion("");
        getSystemService().saveConceptoNomina(conceptoNominaDto);
    }

    /**
     * No per-company schema or configuration changes at this version.
     */
    @Override
    protected void applyCompanyChanges(EmpresaDto empresaDto, String empresaSchema) {
    }

}
