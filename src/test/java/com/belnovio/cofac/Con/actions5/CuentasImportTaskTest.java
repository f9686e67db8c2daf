/*
 * Builds a company with one stored account, writes a workbook holding the template header and two
 * accounts, and runs the import task on the test thread. The task must throw because the second
 * account's grouping code is rejected. The catalog read back afterwards must still be exactly the
 * stored account: the valid row is not saved and the old one is not removed, so the import is all
 * or nothing. Order matters here: the isolated call must be started on the new company before any
 * account is saved.
 */
package com.belnovio.cofac.Con.actions5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.cofac.util2.CuentaContableExcel;
import com.belnovio.cofac.util2.ExcelHelper;

import java.io.File;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.reflect.ReflectionFactory;

/**
 * Contabilidad > Catálogo de Cuentas, importing an Excel catalog (CuentasImportTask): the file's
 * accounts replace the stored ones. The progress dialog is a window, which a headless run can't
 * construct: it is made without its constructor, and the updates it queues for the event thread
 * fail there unseen by the task.
 */
class CuentasImportTaskTest {

	/**
	 * A field initializer, so JUnit's default per-method instance gives every test method its own
	 * contexts.
	 */
	TestDataContexts contexts = new TestDataContexts("t41_cuentas", 995_500);

	@AfterEach
	void close() throws Exception {
		// endIsolatedCall runs inside try so that the contexts are closed even if ending the call
		// throws.
		try {
			contexts.appContext().endIsolatedCall();
		} finally {
			contexts.close();
		}
	}

	/**
	 * Builds an unsaved level-1 debit asset account. The grouping code is also used as its name,
	 * so one argument sets both, and the registration date is the current time.
	 */
	static CuentaContableDto cuenta(String numero, String nombre, String codigoAgrupador) {
		CuentaContableDto dto = new CuentaContableDto();
		dto.setCuenta(numero);
		dto.setNombre(nombre);
		dto.setNivel(1);
		dto.setNaturaleza("Deudora");
		dto.setTipo("Activo");
		dto.setRegistro(new Date());
		dto.setCodigoAgrupador(codigoAgrupador);
		dto.setCodigoAgrupadorNombre(codigoAgrupador);
		return dto;
	}

	@Test
	void aGroupingCodeNotAmongTheSatCodesLeavesTheStoredCatalog(@TempDir Path dir) throws Exception {
		// Set before the panel or dialog is touched, so AWT classes load without a display.
		System.setProperty("java.awt.headless", "true");
		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("CUENTAS");
		empresa.setRfc("PEPJ8001019Q8");
		empresa.setNombre("Juan Pérez Pérez");
		// saveEmpresaWithFlag returns the saved company, and its id scopes the isolated call, so
		// the account saved next belongs to that company.
		contexts.appContext().startIsolatedCall(contexts.globalService().saveEmpresaWithFlag(empresa, true).getId());
		contexts.recordService().saveCuentaContable(cuenta("101", "Caja", ""));

		// the template's header row, then a valid account and one with an unknown grouping code
		File file = dir.resolve("cuentas.xlsx").toFile();
		try (Workbook workbook = ExcelHelper.createXlsxWorkbook()) {
			Sheet sheet = ExcelHelper.createSheet(workbook, "Hoja 1");
			ExcelHelper.setCellString(ExcelHelper.getOrCreateRow(sheet, 0), 0, "Cuenta");
			CuentaContableExcel.writeRow(sheet, CuentaContableTreeDto.toNormal(cuenta("201", "Proveedores", "")));
			// 202 carries the grouping code that the test name says is not among the SAT codes.
			// 201 is written before it, so a partial import would have left 201 stored.
			CuentaContableExcel.writeRow(sheet, CuentaContableTreeDto.toNormal(cuenta("202", "Acreedores", "999.99")));
			ExcelHelper.writeWorkbookToFile(workbook, file);
		}

		AccountCatalogPanel panel = new AccountCatalogPanel();
		panel.setApplicationContext(contexts.spring);
		// The serialization constructor allocates the dialog running only Object's no-argument
		// constructor, so the dialog's own fields stay at their defaults.
		ProgressDialog view = (ProgressDialog) ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(ProgressDialog.class, Object.class.getDeclaredConstructor()).newInstance();
		// run() is called directly rather than on a worker thread, so its failure reaches
		// assertThrows.
		assertThrows(RuntimeException.class, () -> new CuentasImportTask(panel, view, file).run());

		// Reads the whole catalog back through the DAO rather than through the task, to see what
		// was actually kept.
		List<CuentaContableDto> cuentas = contexts.spring.getBean(CatalogoDao.class).findCuentasContables(null, null, -1, -1);
		assertEquals(List.of("101"), cuentas.stream().map(CuentaContableDto::getCuenta).toList());
	}
}
