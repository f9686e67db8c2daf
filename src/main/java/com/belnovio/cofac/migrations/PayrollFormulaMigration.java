/*
 * Registers the global payroll concept with clave 110 when it is missing, then runs the payroll
 * and final-settlement formula updates, each preceded by a progress message to the listener; the
 * per-company step does nothing.
 */
package com.belnovio.cofac.migrations;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class PayrollFormulaMigration extends DatabaseUpdate {

  public PayrollFormulaMigration(ApplicationContext context) {
    super(NumericUtils.newBg(2.77d), context);
  }

  @Override
  protected void applyGlobalChanges() {
    // Registering the perception concept 110 when it does not exist yet
    if (getSystemService()
            .findConceptoNomina(
                CollectionUtils.toList(
                    new Filter[] {
                      FilterFactory.eq("e.clave", "110"),
                      FilterFactory.eq("e.tipo", "Percepcion")
                    }))
        == null) {
      // The new concept is non-virtual and non-capturable, and its SAT clave and description
      // differ from its own clave 110 and description.
      ConceptoNominaDto concepto = new ConceptoNominaDto();
      concepto.setClave("110");
      concepto.setDescripcion("Dia Siete");
      concepto.setTipo("Percepcion");
      concepto.setVirtual(false);
      concepto.setCapturable(false);
      concepto.setSatClave("001");
      concepto.setSatDescripcion("Sueldos, Salarios Rayas y Jornales");
      getSystemService().saveConceptoNomina(concepto);
    }
    getListener().onMessage("Actualizando fórmula para nómina...");
    addPayrollFormulaUpdate();
    getListener().onMessage("Actualizando fórmula para finiquito...");
    addFinalSettlementFormulaUpdate();
  }

  @Override
  protected void applyCompanyChanges(EmpresaDto empresa, String namespace) {
  }

}
