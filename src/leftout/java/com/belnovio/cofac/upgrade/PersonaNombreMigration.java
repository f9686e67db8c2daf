/*
 * Company updater that changes each schema's persona.nombre column to type text; it has no global
 * step, and its isEnabled override reports false.
 */
package com.belnovio.cofac.upgrade;

import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class PersonaNombreMigration extends CompanyUpdater {
   public PersonaNombreMigration(ApplicationContext applicationContext) {
      super(NumericUtils.newBg(4.015D), applicationContext);
   }

   @Override
   protected void applyGlobalUpdate() {
   }

   @Override
   protected void applyToSchema(EmpresaDto company, String schemaSuffix) {
      // schemaSuffix becomes the table qualifier, so a suffix s yields "alter table s.persona
      // alter column nombre type text".
      String sql = "alter table " + schemaSuffix + ".persona alter column nombre type text";
      execute(sql);
   }

   @Override
   public boolean isEnabled() {
      return false;
   }
}
