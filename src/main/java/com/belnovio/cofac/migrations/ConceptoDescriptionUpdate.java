/*
 * Renames three global payroll concepts, each looked up by clave and tipo: the Percepcion concepts
 * 002 and 015 and the Deduccion concept 020 receive new descripcion values. A concept that is not
 * found is skipped, and no company schema is changed.
 */
package com.belnovio.cofac.migrations;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class ConceptoDescriptionUpdate extends DatabaseUpdate {

  public ConceptoDescriptionUpdate(final ApplicationContext context) {
    super(
        NumericUtils.newBg(2.78d),
        context
    );
  }

  @Override
  protected void applyGlobalChanges() {
    // Each lookup and update stands alone, so a missing 002 does not stop 015 or 020 from being
    // renamed.
    final ConceptoNominaDto sb = this.getSystemService().findConceptoNomina(CollectionUtils.toList(
        FilterFactory.eq("e.clave", "002"),
        FilterFactory.eq("e.tipo", "Percepcion")
    ));
    // Null means no concept matched both filters; only a concept that was found is updated.
    if (sb != null) {
      sb.setDescripcion("Gratificación Anual");
      this.getSystemService().updateConceptoNomina(sb);
    }
    final ConceptoNominaDto sb2 = this.getSystemService().findConceptoNomina(CollectionUtils.toList(
        FilterFactory.eq("e.clave", "015"),
        FilterFactory.eq("e.tipo", "Percepcion")
    ));
    if (sb2 != null) {
      sb2.setDescripcion("Becas para trabajadores o hijos");
      this.getSystemService().updateConceptoNomina(sb2);
    }
    final ConceptoNominaDto sb3 = this.getSystemService().findConceptoNomina(CollectionUtils.toList(
        FilterFactory.eq("e.clave", "020"),
        FilterFactory.eq("e.tipo", "Deduccion")
    ));
    if (sb3 != null) {
      sb3.setDescripcion("Ausencia");
      this.getSystemService().updateConceptoNomina(sb3);
    }
  }

  @Override
  protected void applyCompanyChanges(final EmpresaDto currentCompany, final String schema) {

  }
}
