/*
 * Per company, this drops the not-null rule on cuentaporpagar.tipocambio. For the one company
 * whose RFC equals the literal, it then rewrites each sale product's tax JSON so every entry's "b"
 * equals the product's importe, saves only products with a changed entry, and prints how many
 * products were read and updated. The global step does nothing.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public class ProductoVentaTaxFixer extends DatabaseUpdate {
  public ProductoVentaTaxFixer(final ApplicationContext context) {
    super(NumericUtils.newBg(2.9973), context);
  }

  @Override
  protected void applyGlobalChanges() {
  }

  @Override
  protected void applyCompanyChanges(final EmpresaDto company, final String esquemaEmpresa) {
    // Dropping not null can be repeated without error, so this runs on every company without a
    // guard.
    executeSql("alter table " + esquemaEmpresa + ".cuentaporpagar alter column tipocambio drop not null");

    if ("EMP010101AB1".equals(company.getRfc())) {
      final List<ProductoVentaDto> productos = this.getTableService()
          .findProductosVenta(FilterBuilders.gt("e.cantidad", NumericUtils.ONE), null, -1, -1);
      int updates = 0;
      for (final ProductoVentaDto producto : productos) {
        final String impuestosJson = StringUtils.trimToNull(producto.getImpuestosJson());
        // Blank or whitespace-only JSON is skipped, but the untrimmed string is what gets parsed
        // next.
        if (null == impuestosJson) {
          continue;
        }

        final JSONObject impuestosObj = new JSONObject(producto.getImpuestosJson());
        boolean updated = false;
        final Set<String> keys = impuestosObj.keySet();
        for (final String key : keys) {
          final JSONObject taxInfo = impuestosObj.getJSONObject(key);
          final BigDecimal b = taxInfo.getBigDecimal("b");
          // Inequality is decided by NumericUtils.ne. For example, {"1":{"b":50},"2":{"b":100}}
          // with importe 100 rewrites only key 1 and marks the product updated.
          if (NumericUtils.ne(b, producto.getImporte())) {
            taxInfo.put("b", producto.getImporte());
            updated = true;
          }
        }

        if (updated) {
          execute(Query.update(esquemaEmpresa, "productoventa")
              .addValue("impuestosjson", impuestosObj.toString())
              .add(Restrictions.eq("id", Integer.valueOf(producto.getId()))));
          updates++;
        }
      }

      System.out.println("Productos: " + productos.size() + ", actualizados: " + updates);
    }
  }
}
