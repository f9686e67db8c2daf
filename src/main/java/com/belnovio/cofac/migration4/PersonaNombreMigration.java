/*
 * Widens persona.nombre to text in each company schema it is given; there are no global changes.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class PersonaNombreMigration extends DatabaseUpdate {

    public PersonaNombreMigration(ApplicationContext applicationContext) {
        super(NumericUtils.newBg(4.015), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {

    }

    @Override
    protected void applyCompanyChanges(EmpresaDto dto, String schemaName) {
        // The schema name is concatenated into the statement, so each call alters only that
        // company's persona table.
        executeSql("alter table " + schemaName + ".persona alter column nombre type text");
    }

    @Override
    public boolean isRequired() {
        return false;
    }
}
