/*
 * Saves suppliers and their March 2024 payments with a hand-written tax JSON. It then opens the
 * older DIOT screen, generates March 2024 and builds batch lines from each row's calculation.
 * Every test opens a fresh company in open() and ends it in close(). A supplier must be saved
 * before pago(), which takes the supplier's id as beneficiary. The first test checks which
 * payments are summed per supplier, and the second where a foreign supplier's tax id lands.
 */
package com.belnovio.cofac.Con.isr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.cofac.util2.DiotReportBuilder;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The DIOT of a month up to 2024 as its screen (Impuestos » DIOT, DiotReportPanel.generate) builds
 * it from the month's payments to suppliers, one row per supplier, and writes its batch-load lines.
 */
class DiotReportPanelTest {

	/**
	 * Rebuilt in open() for each test and released in close().
	 */
	TestDataContexts contexts;
	RecordService service;

	@BeforeEach
	void open() {
		System.setProperty("java.awt.headless", "true");
		contexts = new TestDataContexts("t25_diot", 973_000);
		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("DIOT");
		empresa.setRfc("PEPJ8001019Q8");
		empresa.setNombre("Juan Pérez Pérez");
		contexts.appContext().startIsolatedCall(contexts.globalService().saveEmpresaWithFlag(empresa, true).getId());
		service = contexts.recordService();
	}

	@AfterEach
	void close() throws Exception {
		try {
			contexts.appContext().endIsolatedCall();
		} finally {
			contexts.close();
		}
	}

	/**
	 * Returns the new persona's id, which pago() later uses as the beneficiary. Every supplier
	 * made here is national with the other service type.
	 */
	int proveedor(String rfc, String nombre) {
		PersonaDto persona = new PersonaDto();
		persona.setRfc(rfc);
		persona.setNombre(nombre);
		persona.setProveedor(true);
		persona.setTipoProveedor(DiotReportBuilder.PROVIDER_NATIONAL);
		persona.setTipoServicio(DiotReportBuilder.SERVICE_OTHER);
		return service.savePersona(persona, List.of());
	}

	/** A March 2024 payment of a base at 16%, with the taxes as the payment capture screen writes them. */
	void pago(int proveedor, int dia, String deducible, String base, String ivaRetenido) {
		BigDecimal importe = new BigDecimal(base);
		PagoRealizadoDto dto = new PagoRealizadoDto();
		dto.setConcepto("Compra");
		dto.setBeneficiarioId(proveedor);
		dto.setFechaPago(Date.from(LocalDate.of(2024, 3, dia).atStartOfDay(ZoneId.systemDefault()).toInstant()));
		dto.setFormaPago("03");
		dto.setAplicaPara("Actividad Empresarial");
		dto.setDeducible(deducible);
		dto.setMoneda("MXN");
		// IVA is 16% of the base, for example 5000 × 0.16 = 800.00. The amount paid is base plus
		// IVA minus the retained IVA: 5000 + 800 − 533.34 = 5266.66.
		BigDecimal iva = importe.multiply(new BigDecimal("0.16"));
		dto.setMonto(importe.add(iva).subtract(new BigDecimal(ivaRetenido)));
		// The currency is MXN, so the peso amount is the amount itself.
		dto.setMontoMxn(dto.getMonto());
		// The general IVA base carries the whole base; the discount and the zero-rate and exempt
		// bases are zero.
		dto.setImpuestosMxn(new JSONObject().put("imp", importe).put("desc_imp", 0).put("base_iva_gral", importe)
				.put("base_iva_cero", 0).put("base_iva_exento", 0).put("IVA 16", iva)
				.put("IVA RET", new BigDecimal(ivaRetenido)).toString());
		service.deletePago(dto);
	}

	/** The panel as the user leaves it after Generar for March 2024. */
	DiotReportPanel marzo2024() {
		DiotReportPanel panel = new DiotReportPanel();
		panel.setApplicationContext(contexts.spring);
		panel.getComponent();
		// 2024 is the newest year of the list, March the period after Todos, Enero and Febrero
		panel.yearCombo.setSelectedIndex(0);
		panel.periodCombo.setSelectedIndex(3);
		// generate is called directly, so the rows are filled by the time marzo2024 returns.
		panel.generate();
		return panel;
	}

	@Test
	void sumsTheMonthsPaymentsPerSupplierIntoTheBatchLines() {
		int papeleria = proveedor("PAO010101AB1", "Papelería Olmos SA de CV");
		int arrendadora = proveedor("LOPM750505AB1", "María López Pérez");
		pago(papeleria, 5, "Otros Gastos", "1000", "0");
		pago(papeleria, 20, "Otros Gastos", "500", "0");
		pago(arrendadora, 8, "Uso o goce temporal de bienes", "5000", "533.34");
		// A second payment to the same supplier with another deducible value. The expected line
		// shows only 5000, so this 700 is not summed into it.
		pago(arrendadora, 9, "Personales", "700", "0");

		DiotReportPanel panel = marzo2024();

		// The lines are sorted, so the assertion does not depend on row order. The first supplier
		// gets 1000 + 500 = 1500, and the retained 533.34 shows as 533.
		assertEquals(List.of("04|85|LOPM750505AB1|||||5000|||||||||||||||533||", "04|85|PAO010101AB1|||||1500|||||||||||||||||"),
				DiotReportBuilder.buildReport(panel.rows.stream().map(row -> row.calculo).toList()).lines().sorted().toList());
	}

	@Test
	void writesTheForeignSuppliersTaxIdIntoTheBatchLine() {
		PersonaDto persona = new PersonaDto();
		persona.setRfc("XEXX010101000");
		persona.setNombre("Acme Supplies Inc");
		persona.setProveedor(true);
		persona.setTipoProveedor(DiotReportBuilder.PROVIDER_FOREIGN);
		persona.setTipoServicio(DiotReportBuilder.SERVICE_OTHER);
		// The tax id is set only on this persona. proveedor() is not used because it always makes
		// national suppliers.
		persona.setIdentificacionFiscal("98-7654321");
		int acme = service.savePersona(persona, List.of());
		pago(acme, 12, "Otros Gastos", "2000", "0");

		DiotReportPanel panel = marzo2024();

		// Only the first five fields are compared (the two codes, the RFC, the tax id and the
		// name), so the amounts play no part.
		assertEquals("05|85|XEXX010101000|98-7654321|Acme Supplies Inc",
				String.join("|", List.of(DiotReportBuilder.buildReport(panel.rows.stream().map(row -> row.calculo).toList()).strip().split("\\|")).subList(0, 5)));
	}
}
