/*
 * Contains no logic of its own: it only passes its number and the context to BaseSchemaUpdate,
 * whose behaviour it inherits unchanged.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.BaseSchemaUpdate;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class VersionUpdateMigration extends BaseSchemaUpdate {

    public VersionUpdateMigration(ApplicationContext context) {
        super(NumericUtils.newBg(4.5003), context);
    }

}
