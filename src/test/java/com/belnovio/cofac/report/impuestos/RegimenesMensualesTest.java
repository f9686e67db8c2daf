/*
 * Turns on five flags in one fresh company, records one collection or payment per regime in March
 * 2025, and checks that each monthly calculation of CatalogoDao sums only the captures of its own
 * regime. Taxes are written as JSON with IVA at 16% of the amount, and the stored amounts include
 * that IVA.
 */
package com.belnovio.cofac.report.impuestos;

import static com.belnovio.cofac.report.impuestos.CalculoImpuestosServiceTest.assertAmount;
import static com.belnovio.cofac.report.impuestos.CalculoImpuestosServiceTest.date;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.main.TestDataContexts;

import java.math.BigDecimal;
import java.time.YearMonth;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The month of each regime's tax screen (Servicios Profesionales, Arrendamiento, Simplificado de
 * Confianza, Persona Moral con Coeficiente and con Flujo) as the company query facade sums it from
 * the collections and payments captured for that regime, each regime taking only its own.
 */
class RegimenesMensualesTest {

	static final YearMonth MARZO = YearMonth.of(2025, 3);

	TestDataContexts contexts;
	RecordService service;
	CatalogoDao consultas;

	@BeforeEach
	void open() {
		contexts = new TestDataContexts("t25_regimenes", 972_000);
		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("REGIMENES");
		empresa.setRfc("PEPJ8001019Q8");
		empresa.setNombre("Juan Pérez Pérez");
		// The isolated call for the new company holds from here until close.
		contexts.appContext().startIsolatedCall(contexts.globalService().saveEmpresaWithFlag(empresa, true).getId());
		service = contexts.recordService();
		consultas = contexts.spring.getBean(CatalogoDao.class);
		// All five flags are set in the same company, so every calculation runs over the same
		// mixed captures.
		for (String regimen : new String[] { "__331__", "__333__", "__334__", "__335__", "__336__" }) {
			contexts.empresa().configuracionDao().setBoolean(regimen, true);
		}
	}

	@AfterEach
	void close() throws Exception {
		try {
			contexts.appContext().endIsolatedCall();
		} finally {
			contexts.close();
		}
	}

	/** The taxes of a capture screen: the base for ISR and IVA, and the IVA at 16%. */
	static String impuestos(String importe) {
		return new JSONObject().put("imp", new BigDecimal(importe)).put("desc_imp", 0)
				.put("base_iva_gral", new BigDecimal(importe)).put("base_iva_cero", 0).put("base_iva_exento", 0)
				.put("IVA 16", new BigDecimal(importe).multiply(new BigDecimal("0.16"))).toString();
	}

	void cobro(String aplicaPara, String acumulable, String importe) {
		CobroRealizadoDto dto = new CobroRealizadoDto();
		dto.setConcepto("Cobro de " + aplicaPara);
		// March 20 for collections and March 10 for payments both fall inside MARZO.
		dto.setFechaPago(date(2025, 3, 20));
		dto.setFormaPago("03");
		dto.setAplicaPara(aplicaPara);
		dto.setAcumulable(acumulable);
		// The amount includes IVA: 5000 × 1.16 = 5800.
		BigDecimal monto = new BigDecimal(importe).multiply(new BigDecimal("1.16"));
		dto.setMonto(monto);
		dto.setMontoMxn(monto);
		dto.setImpuestosMxn(impuestos(importe));
		service.insertCobro(dto);
	}

	void pago(String aplicaPara, String deducible, String importe) {
		PagoRealizadoDto dto = new PagoRealizadoDto();
		dto.setConcepto("Pago de " + aplicaPara);
		dto.setFechaPago(date(2025, 3, 10));
		dto.setFormaPago("03");
		dto.setAplicaPara(aplicaPara);
		dto.setDeducible(deducible);
		dto.setMoneda("MXN");
		BigDecimal monto = new BigDecimal(importe).multiply(new BigDecimal("1.16"));
		dto.setMonto(monto);
		dto.setMontoMxn(monto);
		dto.setImpuestosMxn(impuestos(importe));
		// deletePago stores the payment, as the egresos sums below require.
		service.deletePago(dto);
	}

	@Test
	void eachRegimeSumsOnlyItsOwnCollectionsAndPayments() {
		cobro("Servicios Profesionales", "Acumulable", "5000");
		cobro("Arrendamiento", "Acumulable", "6000");
		cobro("Simplificado de Confianza", "Actividad Empresarial", "7000");
		cobro("Personas Morales", "Acumulable", "50000");
		pago("Servicios Profesionales", "Compras y Gastos Generales", "1500");
		pago("Personas Morales", "Otros Gastos", "10000");

		// Servicios Profesionales: 5000 collected and 1500 paid; the other regimes' captures are
		// left out.
		assertAmount("5000", consultas.calcularDirectoMesAlterno(MARZO, false).getIngresos());
		assertAmount("1500", consultas.calcularDirectoMesAlterno(MARZO, false).getEgresos());
		// Only the 6000 of Arrendamiento.
		assertAmount("6000", consultas.calcularDirectoMesExtra(MARZO, false).getIngresos());
		// The simplified-trust collection, accumulated as business activity.
		assertAmount("7000", consultas.calcularSimplificadoConfianza(MARZO, false).getIngresosActividadEmpresarial());
		// Personas Morales: 50000 collected and 10000 paid; calcularDirectoMesOtro takes the same
		// collection.
		assertAmount("50000", consultas.calcularDirectoMesMas(MARZO, false).getIngresos());
		assertAmount("10000", consultas.calcularDirectoMesMas(MARZO, false).getEgresos());
		assertAmount("50000", consultas.calcularDirectoMesOtro(MARZO, false).getIngresos());
	}
}
