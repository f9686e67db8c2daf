/*
 * Declares schema update 4.5001 on BaseSchemaUpdate, with no overrides and no logic of its own.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.BaseSchemaUpdate;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class EmptyStepSix extends BaseSchemaUpdate {

	public EmptyStepSix(final ApplicationContext context) {
		super(NumericUtils.newBg(4.5001), context);
	}

}
