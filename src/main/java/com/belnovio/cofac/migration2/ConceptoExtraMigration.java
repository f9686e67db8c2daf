/*
 * Globally, this refreshes the payroll formula and ignores any exception from it, adds a text
 * column extra to public.conceptonomina, and rewrites the config from
 * VentaCfdiHelper.loadPdvConfig so each integer value becomes {"caja_id": value} before saving it.
 * Per company, it adds the same column to that company's schema.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.common.util.NumericUtils;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public class ConceptoExtraMigration extends DatabaseUpdate {
  public ConceptoExtraMigration(final ApplicationContext context) {
    super(NumericUtils.newBg(2.9981), context);
  }

  @Override
  protected void applyGlobalChanges() {
    try {
      getListener().onMessage("Actualizando fórmula para el cálculo de nomina...");
      addPayrollFormulaUpdate();
    } catch (Exception e) {}

    addColumnIfMissing("public", "conceptonomina", "extra", "text");

    final JSONObject pdvConfig = VentaCfdiHelper.loadPdvConfig();
    // An empty config is neither rewritten nor saved.
    if (pdvConfig.length() > 0) {
      // Each stored id is wrapped in an object under "caja_id"
      for (final String key : pdvConfig.keySet()) {
        // getInt throws JSONException for a value that is not a number, such as one already
        // wrapped. Replacing the values of existing keys while iterating leaves the key set
        // unchanged.
        final int value = pdvConfig.getInt(key);
        pdvConfig.put(key, new JSONObject().put("caja_id", value));
      }
      VentaCfdiHelper.savePdvConfig(pdvConfig);
    }
  }

  @Override
  protected void applyCompanyChanges(final EmpresaDto company, final String esquemaEmpresa) {
    addColumnIfMissing(esquemaEmpresa, "conceptonomina", "extra", "text");
  }
}
