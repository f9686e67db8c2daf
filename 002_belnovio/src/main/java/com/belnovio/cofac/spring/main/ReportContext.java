package com.belnovio.cofac.spring.main;

import com.belnovio.cofac.egreso.documentos.CalculoImpuestosDirectoReport;
import com.belnovio.cofac.egreso.documentos.CfdiPreviewReport;
import com.belnovio.cofac.egreso.documentos.CfdiReport;
import com.belnovio.cofac.egreso.documentos.ContabilidadReport;
import com.belnovio.cofac.egreso.documentos.CotizacionReport;
import com.belnovio.cofac.egreso.documentos.InventariosReport;
import com.belnovio.cofac.egreso.documentos.ListaRayaNominaReport;
import com.belnovio.cofac.egreso.documentos.MovimientosBancariosReport;
import com.belnovio.cofac.egreso.documentos.OrdenServicioReport;
import com.belnovio.cofac.egreso.documentos.PolizaReport;
import com.belnovio.cofac.egreso.documentos.RetencionPagoReport;
import com.belnovio.cofac.egreso.documentos.VentasReport;
import com.belnovio.cofac.egreso.importacion.FopReportService;
import com.belnovio.cofac.egreso.importacion.JasperReportService;

import org.apache.fop.apps.FopFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;

@Configuration
public class ReportContext {

	@Bean
	@Lazy
	@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
	public FopReportService fopReportService() {
		FopReportService service = new FopReportService();
		service.setFopFactory(fopFactory());
		return service;
	}

	@Bean
	@Lazy
	public FopFactory fopFactory() {
		FopFactory fopFactory = FopFactory.newInstance();
		return fopFactory;
	}

	@Bean
	@Lazy
	@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
	public JasperReportService jasperReportService() {
		return new JasperReportService();
	}

	@Bean
	@Lazy
	public CotizacionReport cotizacionReportDocument() {
		return new CotizacionReport();
	}

	@Bean
	@Lazy
	public CfdiReport cfdiReportDocument() {
		return new CfdiReport();
	}

	@Bean
	@Lazy
	public CfdiPreviewReport cfdiPreviewReportDocument() {
		return new CfdiPreviewReport();
	}

	@Bean
	@Lazy
	public RetencionPagoReport cfdiRetencionesReportDocument() {
		return new RetencionPagoReport();
	}

	@Bean
	@Lazy
	public ContabilidadReport contabilidadReportDocument() {
		return new ContabilidadReport();
	}

	@Bean
	@Lazy
	public CalculoImpuestosDirectoReport calculoImpuestosDirectoReportDocument() {
		return new CalculoImpuestosDirectoReport();
	}

	@Bean
	@Lazy
	public PolizaReport polizasReportDocument() {
		return new PolizaReport();
	}

	@Bean
	@Lazy
	public OrdenServicioReport ordenServicioReportDocument() {
		return new OrdenServicioReport();
	}

	@Bean
	@Lazy
	public VentasReport ventasReportDocument() {
		return new VentasReport();
	}

	@Bean
	@Lazy
	public InventariosReport inventariosReportDocument() {
		return new InventariosReport();
	}

	@Bean
	@Lazy
	public ListaRayaNominaReport listaRayaNominaReportDocument() {
		return new ListaRayaNominaReport();
	}

	@Bean
	@Lazy
	public MovimientosBancariosReport movimientosBancariosReportDocument() {
		return new MovimientosBancariosReport();
	}

} // ReportContext
