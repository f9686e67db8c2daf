/*
 * Declares schema update 4.7001 on BaseSchemaUpdate, adding no behaviour beyond what that base
 * class supplies.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.BaseSchemaUpdate;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class EmptyStepSeven extends BaseSchemaUpdate {

	public EmptyStepSeven(final ApplicationContext context) {
		super(NumericUtils.newBg(4.7001), context);
	}

}
