/*
 * Optional update that refreshes the payroll formula globally and, per company, moves every entry
 * of the __345__ configuration object back one month. Each entry keeps its co amount, while its de
 * and ha dates are shifted.
 */
package com.belnovio.cofac.migration4;

import static com.belnovio.common.util.NumericUtils.newBg;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.LocalDateUtils;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

import com.belnovio.cofac.util2.VentaJsonUtils;

public class PrestamoDateShift extends DatabaseUpdate {

  public PrestamoDateShift(final ApplicationContext context) {
    super(newBg(4.2004), context);
  }

  @Override
  protected void applyGlobalChanges() {
    addPayrollFormulaUpdate();
  }

  @Override
  protected void applyCompanyChanges(final EmpresaDto dto, final String schema) {
    // Recorre un mes hacia atras las fechas de cada entrada
    final var fisData = getTableService().nombrePorClave("__345__");
    var fisJson = VentaJsonUtils.parseJsonOrEmpty(fisData);
    // When the parsed object has no keys, the stored value is left as it is.
    if (fisJson.length() > 0) {
      final var alt = new JSONObject();
      for (String key : fisJson.keySet()) {
        final var row = fisJson.getJSONObject(key);
        final var de = LocalDateUtils.parseDate(LocalDateUtils.SimpleDateFormat, row.getString("de"));
        final var ha = LocalDateUtils.parseDate(LocalDateUtils.SimpleDateFormat, row.getString("ha"));
        final var co = row.getBigDecimal("co");
        // minusMonths clamps to the month's last day, so a date on the 31st that follows a 30-day
        // month lands on the 30th.
        alt.put(key, new JSONObject()
            .put("de", LocalDateUtils.SimpleDateFormat.format(de.minusMonths(1)))
            .put("ha", LocalDateUtils.SimpleDateFormat.format(ha.minusMonths(1)))
            .put("co", co));
      }
      // The rebuilt object replaces the stored one. Each run shifts the dates again, so two runs
      // move them back two months.
      getUpdateService().setConfiguracionObjeto("__345__", alt);
    }
  }

  @Override
  public boolean isRequired() {
    return false;
  }
}
