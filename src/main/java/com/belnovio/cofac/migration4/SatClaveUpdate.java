/*
 * Optional global update that refreshes the final settlement formulas and then reclassifies two
 * perception concepts. Concept 105 moves from the otherSalaryIncome catalog key to restDaysWorked,
 * and concept 108 moves to mandatoryRestDaysWorked, each with the matching catalog description.
 */
package com.belnovio.cofac.migration4;

import static com.belnovio.common.util.NumericUtils.newBg;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.Filters;

import org.springframework.context.ApplicationContext;

import com.belnovio.aux.catalog.PerceptionTypeCatalog;

public class SatClaveUpdate extends DatabaseUpdate {

  public SatClaveUpdate(final ApplicationContext context) {
    super(newBg(4.6101), context);
  }

  @Override
  protected void applyGlobalChanges() {
    addFinalSettlementFormulaUpdate();

    final var restDto = getSystemService().findConceptoNomina(Filters.on()
        .eq("e.clave", "105")
        .eq("e.tipo", "Percepcion").get());
    // Only a concept still carrying the otherSalaryIncome key is touched. A missing concept, one
    // already moved, or one set to any other key is left alone, so reruns change nothing.
    if (restDto != null && PerceptionTypeCatalog.otherSalaryIncome.getName().equals(restDto.getSatClave())) {
      restDto.setSatClave(PerceptionTypeCatalog.restDaysWorked.getName());
      restDto.setSatDescripcion(PerceptionTypeCatalog.restDaysWorked.getDescription());
      getSystemService().updateConceptoNomina(restDto);
    }
    final var mandatoryRestDto = getSystemService().findConceptoNomina(Filters.on()
        .eq("e.clave", "108")
        .eq("e.tipo", "Percepcion").get());
    // Same guard as for concept 105, with the mandatory rest-day catalog entry as the target.
    if (mandatoryRestDto != null && PerceptionTypeCatalog.otherSalaryIncome.getName().equals(mandatoryRestDto.getSatClave())) {
      mandatoryRestDto.setSatClave(PerceptionTypeCatalog.mandatoryRestDaysWorked.getName());
      mandatoryRestDto.setSatDescripcion(PerceptionTypeCatalog.mandatoryRestDaysWorked.getDescription());
      getSystemService().updateConceptoNomina(mandatoryRestDto);
    }
  }

  @Override
  protected void applyCompanyChanges(final EmpresaDto companyDto, final String schema) {
  }

  @Override
  public boolean isRequired() {
    return false;
  }
}
