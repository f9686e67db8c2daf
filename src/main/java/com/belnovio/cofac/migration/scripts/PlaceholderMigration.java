/*
 * Makes no schema changes. It passes the value built from 2.88 to the base class, leaves
 * applyCompanyChanges empty, and spends its global step calling inherited step hooks in a fixed
 * order.
 */
package com.belnovio.cofac.migration.scripts;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class PlaceholderMigration extends DatabaseUpdate {

    public PlaceholderMigration(ApplicationContext context) {
        super(NumericUtils.newBg(2.88), context);
    }

    @Override
    protected void applyGlobalChanges() {
        // The calls run in this order: after-step hooks 2, 4, 3, 1, then before-step hooks 2, 3,
        // 4. Keep the order when editing.
        onAfterStep2();
        onAfterStep4();
        onAfterStep3();
        onAfterStep1();
        onBeforeStep2();
        onBeforeStep3();
        onBeforeStep4();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto versionActual, String schema) {

    }
}
