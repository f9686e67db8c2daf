/*
 * Supplies only the number 4.5002 and the application context; all the work comes from
 * BaseSchemaUpdate.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.BaseSchemaUpdate;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class Migration45002 extends BaseSchemaUpdate {

    public Migration45002(final ApplicationContext applicationContext) {
        super(NumericUtils.newBg(4.5002), applicationContext);
    }

}
