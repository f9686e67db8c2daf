/*
 * Drives bank statement movements through RecordService on a test company and reads them back by
 * id through the CatalogoDao bean. Each test first creates ledger accounts with cuenta(), since a
 * movement must sit on a bank subaccount, then saves movements built by movimiento() with the
 * fixed FECHA. refusal() turns each rejected call into its message so the exact wording can be
 * compared. The second test adds a póliza and checks that it ends up linked to the movement of its
 * own bank account.
 */
package com.belnovio.cofac.bancos.movimiento.servicio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnovio.cofac.dao.TestInvoicing;
import com.belnovio.cofac.dto.empresa.bancos.BancoMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.jasper.ReportTemplatesTest;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.common.querier.FilterFactory;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A bank statement movement as the bank movements screen (BankMovementPanel and its
 * BankMovementDialog) keeps it on a bank subaccount of the ledger: recorded
 * ("### crearBancoMovimiento"), read back, edited ("### editarBancoMovimiento") and deleted
 * ("### eliminarBancoMovimiento"), and the service's refusals.
 */
class BancoMovimientoServiceTest {

	/**
	 * Every movement shares this date and time, and its year and month are the period closed and
	 * reopened in the first test.
	 */
	static final LocalDateTime FECHA = LocalDateTime.of(2024, 3, 15, 10, 30);

	TestInvoicing company;
	CatalogoDao consultas;

	@BeforeEach
	void start() {
		company = new TestInvoicing("tests_bancomov", 886_100);
		consultas = company.contexts.spring.getBean(CatalogoDao.class);
	}

	@AfterEach
	void stop() throws Exception {
		company.close();
	}

	/** A ledger account as the account catalog's dialog creates it ("### crearCuentaContable"). */
	int cuenta(String numero, String nombre, int padreId, String codigoAgrupador, String agrupadorNombre) {
		CuentaContableDto cuenta = new CuentaContableDto();
		cuenta.setCuenta(numero);
		cuenta.setNombre(nombre);
		// A parent id of 0 makes a level-1 mayor account; any other id makes a level-2 subaccount
		// that is not mayor.
		cuenta.setNivel(padreId > 0 ? 2 : 1);
		cuenta.setMayor(padreId == 0);
		cuenta.setSubcuentaDeId(padreId);
		cuenta.setNaturaleza("Deudora");
		cuenta.setTipo("Activo");
		cuenta.setRegistro(new Date());
		cuenta.setCodigoAgrupador(codigoAgrupador);
		cuenta.setCodigoAgrupadorNombre(agrupadorNombre);
		return company.records.saveCuentaContable(cuenta);
	}

	/** The movement as BankMovementDialog fills it. */
	static BancoMovimientoDto movimiento(int cuentaId, String concepto, String retiro, String deposito, String saldo) {
		BancoMovimientoDto movimiento = new BancoMovimientoDto();
		movimiento.setCuentaId(cuentaId);
		movimiento.setFecha(FECHA);
		movimiento.setSucursal("Centro");
		movimiento.setReferencia("REF-01");
		movimiento.setConcepto(concepto);
		movimiento.setRetiro(new BigDecimal(retiro));
		movimiento.setDeposito(new BigDecimal(deposito));
		movimiento.setSaldo(new BigDecimal(saldo));
		return movimiento;
	}

	BancoMovimientoDto leer(int id) {
		// Returns null once the movement is gone, which the end of the first test relies on.
		return consultas.findMovimientoBancario(List.of(FilterFactory.eq("e.id", id)));
	}

	static String refusal(Runnable call) {
		// Only an IllegalArgumentException counts as a refusal; any other exception fails the
		// test.
		return assertThrows(IllegalArgumentException.class, call::run).getMessage();
	}

	@Test
	void recordsEditsAndDeletesAMovementOfABankSubaccount() {
		int bancos = cuenta("102", "Bancos", 0, "102", "Bancos");
		int banco = cuenta("102-01", "Banco del Norte", bancos, "102.01", "Bancos nacionales");
		int caja = cuenta("101", "Caja", 0, "101", "Caja");

		// The concept is saved with spaces around it and read back trimmed.
		int id = company.records.saveBancoMovimiento(movimiento(banco, " Depósito cliente ", "0", "1500", "9000"));
		BancoMovimientoDto leido = leer(id);
		assertEquals(banco, leido.getCuentaId());
		assertEquals("102-01", leido.getCuenta());
		assertEquals(FECHA, leido.getFecha());
		assertEquals("Depósito cliente", leido.getConcepto());
		assertEquals(0, new BigDecimal("1500").compareTo(leido.getDeposito()));
		// 0 means no póliza is linked yet.
		assertEquals(0, leido.getPolizaId());

		leido.setDeposito(new BigDecimal("1600"));
		leido.setSaldo(new BigDecimal("9100"));
		// The changed DTO goes through deleteBancoMovimiento, and the re-reads below find the row
		// kept with the new deposit and balance.
		company.records.deleteBancoMovimiento(leido);
		assertEquals(0, new BigDecimal("1600").compareTo(leer(id).getDeposito()));
		assertEquals(0, new BigDecimal("9100").compareTo(leer(id).getSaldo()));

		// Same account, concept and amounts as the stored movement, which now holds 1600 and 9100,
		// so it is refused as a repeat.
		assertEquals("El movimiento bancario ya existe", refusal(() -> company.records.saveBancoMovimiento(
				movimiento(banco, "Depósito cliente", "0", "1600", "9100"))));
		assertEquals("La cuenta contable no es subcuenta de mayor de bancos", refusal(() -> company.records.saveBancoMovimiento(
				movimiento(caja, "Depósito cliente", "0", "1500", "9000"))));
		// 102 is mayor and has a subaccount, so no movement may sit on it.
		assertEquals("La cuenta contable no es afectable", refusal(() -> company.records.saveBancoMovimiento(
				movimiento(bancos, "Depósito cliente", "0", "1500", "9000"))));
		// Retiro and deposito both above zero are refused; one of them must be zero.
		assertEquals("Solo el retiro o el depósito pueden ser mayor que cero", refusal(() -> company.records.saveBancoMovimiento(
				movimiento(banco, "Traspaso", "100", "100", "9000"))));

		// a closed month keeps its movements; reopened, the movement can be deleted
		company.records.listStatusEjercicio(FECHA.getYear(), 1);
		// After these two calls March is closed, so neither a new movement nor cancelling the
		// stored one is allowed.
		company.records.findNombreEjercicio(FECHA.getYear(), FECHA.getMonthValue());
		assertEquals("El periodo ha sido cerrado", refusal(() -> company.records.saveBancoMovimiento(
				movimiento(banco, "Comisión", "50", "0", "9050"))));
		assertEquals("El periodo del registro acual ha sido cerrado", refusal(() -> company.records.cancelBancoMovimiento(id)));
		// This call reopens the month, so the cancel below succeeds and the movement can no longer
		// be read.
		company.records.findDescripcionEjercicio(FECHA.getYear(), FECHA.getMonthValue());
		company.records.cancelBancoMovimiento(id);
		assertNull(leer(id));
	}

	@Test
	void reconcilesTheMonthLinkingAnIngresoPolizaToTheMovementOfItsBankAccountOnly() {
		int bancos = cuenta("102", "Bancos", 0, "102", "Bancos");
		int norte = cuenta("102-01", "Banco del Norte", bancos, "102.01", "Bancos nacionales");
		// Both bank subaccounts share a grouping code, and both movements are 1500 deposits on the
		// same date, so only the account tells them apart.
		int sur = cuenta("102-02", "Banco del Sur", bancos, "102.01", "Bancos nacionales");
		int ventas = cuenta("401", "Ventas", 0, "401", "Ingresos");
		int enNorte = company.records.saveBancoMovimiento(movimiento(norte, "Depósito cliente", "0", "1500", "9000"));
		int enSur = company.records.saveBancoMovimiento(movimiento(sur, "Depósito cliente", "0", "1500", "4000"));

		PolizaDto poliza = new PolizaDto();
		poliza.setEjercicio(2024);
		poliza.setPeriodo(3);
		poliza.setFecha(Date.from(FECHA.toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant()));
		poliza.setTipo(1);
		poliza.setNumero(1);
		poliza.setConcepto("Cobro cliente");
		poliza.setTotalCargo(new BigDecimal("1500"));
		poliza.setTotalAbono(new BigDecimal("1500"));
		// The póliza charges 1500 to the norte subaccount only, crediting 401.
		int polizaId = company.records.savePolizaMovimientos(poliza, List.of(ReportTemplatesTest.movimiento(1, norte, "1500", "0"), ReportTemplatesTest.movimiento(2, ventas, "0", "1500")));

		// The count for norte in March 2024 is 1, and the norte movement carries the póliza id
		// while the equal sur movement keeps 0.
		assertEquals(1, company.records.countMovimientosPorPeriodo(YearMonth.of(2024, 3), norte));
		assertEquals(polizaId, leer(enNorte).getPolizaId());
		assertEquals(0, leer(enSur).getPolizaId());
	}
}
