/*
 * Optional update whose only work is registering the CFDI template once in the global pass;
 * company schemas are left untouched, and isRequired reports false.
 */
package com.belnovio.cofac.migration4;

import static com.belnovio.common.util.NumericUtils.newBg;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;

import org.springframework.context.ApplicationContext;

public class CfdiTemplateRefresh extends DatabaseUpdate {

  public CfdiTemplateRefresh(final ApplicationContext context) {
    super(newBg(4.3201), context);
  }

  @Override
  protected void applyGlobalChanges() {
    addCfdiTemplate();
  }

  @Override
  protected void applyCompanyChanges(final EmpresaDto companyDto, final String schema) {
  }

  @Override
  public boolean isRequired() {
    return false;
  }
}
