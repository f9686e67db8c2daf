/*
 * Like VersionUpdateMigration, it adds no behaviour; it only passes the number given in its class
 * comment, together with the context, to BaseSchemaUpdate.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.BaseSchemaUpdate;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

/**
 * Version 4.63
 */
public class VersionUpdateMigrationB extends BaseSchemaUpdate {

    public VersionUpdateMigrationB(ApplicationContext context) {
        super(NumericUtils.newBg(4.63), context);
    }

}
