/*
 * Checks the months FormUtils.buildFilter puts in the filter value for year -1 and period 201.
 */
package com.belnovio.cofac.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.belnovio.common.querier.Filter;

import org.junit.jupiter.api.Test;

/**
 * The period filter of the report screens when "all years" is chosen: the months of the period
 * in any year.
 */
class FormUtilsTest {

	@Test
	void aQuarterOfAllYearsFiltersItsThreeMonths() {
		Filter abrilJunio = FormUtils.buildFilter(-1, 201, "e.fecha");
		// The value is the pair of first and last month, 4 and 6, rather than the list of months.
		assertArrayEquals(new Object[] { 4, 6 }, (Object[]) abrilJunio.getValue());
	}
}
