/*
 * Deletes a fixed list of named entries from each company's configuracion table in a single
 * statement, with nothing done globally and the update not marked required.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restrictions;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;

public class ConfigurationCleanupMigration extends DatabaseUpdate {

    public ConfigurationCleanupMigration(ApplicationContext context) {
        super(NumericUtils.newBg(4.3), context);
    }

    @Override
    protected void applyGlobalChanges() {

    }

    @Override
    protected void applyCompanyChanges(EmpresaDto company, String schema) {
        // All eleven names go into one IN restriction, so their order does not matter and names
        // missing from a schema simply match nothing; a second run removes nothing more.
        List<String> names = new ArrayList<>();
        names.add("__0220__");
        names.add("__0221__");
        names.add("__0222__");
        names.add("__0223__");
        names.add("__0224__");
        names.add("__0225__");
        names.add("__0229__");
        names.add("__0226__");
        names.add("__0227__");
        names.add("__0228__");
        names.add("__756__");

        execute(Query
                .delete(schema, "configuracion")
                .add(Restrictions.in("nombre", names)));

    }

    @Override
    public boolean isRequired() {
        return false;
    }
}
