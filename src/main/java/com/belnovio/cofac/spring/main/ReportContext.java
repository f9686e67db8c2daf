/*
 * Defines, all lazily, a FOP-based rendering service, JasperReportService and one bean for each
 * report document class. fopReportService gets the container's single FopFactory by calling
 * fopFactory() inside this configuration class. Bean names come from the method names and differ
 * from the class names, for example cfdiReportDocument for IncomeReport.
 */
package com.belnovio.cofac.spring.main;

import com.belnovio.cofac.facade.reports.CancellationReceiptReport;
import com.belnovio.cofac.facade.reports.ComprobanteReportData;
import com.belnovio.cofac.facade.reports.DelegatingReportData;
import com.belnovio.cofac.facade.reports.IncomeExpenseReport;
import com.belnovio.cofac.facade.reports.IncomeReport;
import com.belnovio.cofac.facade.reports.InventoryReportData;
import com.belnovio.cofac.facade.reports.LedgerReportData;
import com.belnovio.cofac.facade.reports.MonthlyTaxReport;
import com.belnovio.cofac.facade.reports.OrderReport;
import com.belnovio.cofac.facade.reports.QuoteReport;
import com.belnovio.cofac.facade.reports.RetentionPaymentReport;
import com.belnovio.cofac.facade.reports.SalesReport;
import com.belnovio.cofac.facade.reports.TaxCalculationReport;
import com.belnovio.cofac.jobs.FopReportService;
import com.belnovio.cofac.jobs.JasperReportService;

import java.io.File;

import org.apache.fop.apps.FopFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;

/**
 * The report services and the report documents they look up by class.
 */
@Configuration
public class ReportContext {

	@Bean
	@Lazy
	@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
	public FopReportService fopReportService() {
		FopReportService service = new FopReportService();
		// Inside a configuration class this call is intercepted, so it returns the same FopFactory
		// bean that any other user gets instead of creating a second factory.
		service.setFopFactory(fopFactory());
		return service;
	}

	@Bean
	@Lazy
	public FopFactory fopFactory() {
		// Relative resources of the templates resolve against the working directory.
		FopFactory fopFactory = FopFactory.newInstance(new File(".").toURI());
		// The factory is created only once, on first use, because the bean is lazy and keeps the
		// default singleton scope.
		return fopFactory;
	}

	@Bean
	@Lazy
	@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
	public JasperReportService jasperReportService() {
		// Unlike the FOP service, this one is built with no setup here.
		return new JasperReportService();
	}

	/**
	 * Since documents are looked up by class, each report class must have exactly one bean,
	 * because a second bean of the same type would make a lookup by type fail as ambiguous.
	 */
	@Bean
	@Lazy
	public QuoteReport cotizacionReportDocument() {
		return new QuoteReport();
	}

	@Bean
	@Lazy
	public IncomeReport cfdiReportDocument() {
		return new IncomeReport();
	}

	@Bean
	@Lazy
	public RetentionPaymentReport cfdiRetencionesReportDocument() {
		return new RetentionPaymentReport();
	}

	@Bean
	@Lazy
	public LedgerReportData contabilidadReportDocument() {
		return new LedgerReportData();
	}

	@Bean
	@Lazy
	public TaxCalculationReport calculoImpuestosDirectoReportDocument() {
		return new TaxCalculationReport();
	}

	@Bean
	@Lazy
	public OrderReport ordenServicioReportDocument() {
		return new OrderReport();
	}

	@Bean
	@Lazy
	public SalesReport ventasReportDocument() {
		return new SalesReport();
	}

	@Bean
	@Lazy
	public InventoryReportData inventariosReportDocument() {
		return new InventoryReportData();
	}

	@Bean
	@Lazy
	public DelegatingReportData listaRayaNominaReportDocument() {
		return new DelegatingReportData();
	}

	@Bean
	@Lazy
	public IncomeExpenseReport movimientosBancariosReportDocument() {
		return new IncomeExpenseReport();
	}

	@Bean
	@Lazy
	public MonthlyTaxReport monthlyTaxReportDocument() {
		return new MonthlyTaxReport();
	}

	@Bean
	@Lazy
	public ComprobanteReportData comprobanteReportDocument() {
		return new ComprobanteReportData();
	}

	@Bean
	@Lazy
	public CancellationReceiptReport cancellationReceiptReportDocument() {
		return new CancellationReceiptReport();
	}

} // ReportContext
