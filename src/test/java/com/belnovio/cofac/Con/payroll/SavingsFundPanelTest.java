/*
 * Allocates the termination form without its constructor and wires in an employee hired on
 * 2020-11-15, do-nothing proxies for both data sources, and fresh fields. It sets a termination
 * date of 2026-01-20 and calls the private updatePeriodo reflectively. It then reads the seniority
 * that updatePeriodo wrote into antiguedadField.
 */
package com.belnovio.cofac.Con.payroll;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import sun.reflect.ReflectionFactory;

/**
 * The termination form computes the seniority it saves in the finiquito when a termination date
 * is picked. The form is a window, which a headless run can't construct: it is made without its
 * constructor and given the fields it builds; no payroll period is configured.
 */
class SavingsFundPanelTest {

	@Test
	void terminationInJanuaryAfterANovemberAnniversaryAddsLessThanAYear() throws Exception {
		SavingsFundPanel panel = (SavingsFundPanel) ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(SavingsFundPanel.class, Object.class.getDeclaredConstructor()).newInstance();
		EmpleadoNominaDto empleado = new EmpleadoNominaDto();
		empleado.setFechaIngreso(LocalDate.of(2020, 11, 15));
		empleado.setPeriodicidad("Quincenal");
		panel.empleado = empleado;
		// A dynamic proxy whose every method returns null, so any lookup the form makes through it
		// finds nothing.
		panel.catalogo = (CatalogoDao) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {CatalogoDao.class}, (proxy, method, args) -> null);
		panel.dataAccess = (DataAccess) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {DataAccess.class}, (proxy, method, args) -> null);
		panel.bajaPicker = new DatePickerField();
		panel.fechaPagoPicker = new DatePickerField();
		panel.periodoLabel = new JLabel();
		panel.antiguedadField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
		panel.antiguedadSemanasField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
		// Only the termination date is set; the payment date picker stays empty.
		panel.bajaPicker.setLocalDate(LocalDate.of(2026, 1, 20));

		// updatePeriodo is private, so it is looked up by name and made accessible before it is
		// invoked.
		Method updatePeriodo = SavingsFundPanel.class.getDeclaredMethod("updatePeriodo");
		updatePeriodo.setAccessible(true);
		// The two-place rounding tolerates either day count: 5 + 67/365 ≈ 5.1836 and 5 + 66/365 ≈
		// 5.1808 both give 5.18.
		updatePeriodo.invoke(panel);

		// 5 whole years, then 67 days (Nov 15 through Jan 20) of the 365-day year from the anniversary.
		assertEquals(new BigDecimal("5.18"), panel.antiguedadField.getValue().setScale(2, RoundingMode.HALF_UP));
	}
}
