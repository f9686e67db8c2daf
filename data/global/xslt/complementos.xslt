<?xml version="1.0" encoding="UTF-8"?>
<!--
	The part of the cadena original that comes from the complements the program writes into or reads
	from a CFDI (cfdi:Complemento and cfdi:ComplementoConcepto): attribute values in the order of each
	complement's schema, as in the CFDI itself. Included by cadenaoriginal_3_2/3_3/4_0.xslt, which
	include utilerias.xslt too. The Timbre Fiscal Digital is not part of the CFDI's cadena.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:donat="http://www.sat.gob.mx/donat"
		xmlns:implocal="http://www.sat.gob.mx/implocal"
		xmlns:iedu="http://www.sat.gob.mx/iedu"
		xmlns:ine="http://www.sat.gob.mx/ine"
		xmlns:leyendasFisc="http://www.sat.gob.mx/leyendasFiscales"
		xmlns:nomina="http://www.sat.gob.mx/nomina"
		xmlns:nomina12="http://www.sat.gob.mx/nomina12"
		xmlns:pago10="http://www.sat.gob.mx/Pagos"
		xmlns:pago20="http://www.sat.gob.mx/Pagos20"
		xmlns:cartaporte31="http://www.sat.gob.mx/CartaPorte31"
		xmlns:cartaporte30="http://www.sat.gob.mx/CartaPorte30">

	<!-- Donatarias 1.1 -->
	<xsl:template match="donat:Donatarias">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@version"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@noAutorizacion"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@fechaAutorizacion"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@leyenda"/></xsl:call-template>
	</xsl:template>

	<!-- Impuestos locales 1.0 -->
	<xsl:template match="implocal:ImpuestosLocales">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@version"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TotaldeRetenciones"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TotaldeTraslados"/></xsl:call-template>
		<xsl:for-each select="implocal:RetencionesLocales">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImpLocRetenido"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TasadeRetencion"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Importe"/></xsl:call-template>
		</xsl:for-each>
		<xsl:for-each select="implocal:TrasladosLocales">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImpLocTrasladado"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TasadeTraslado"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Importe"/></xsl:call-template>
		</xsl:for-each>
	</xsl:template>

	<!-- Instituciones educativas privadas 1.0 (concept complement) -->
	<xsl:template match="iedu:instEducativas">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@version"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@nombreAlumno"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@CURP"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@nivelEducativo"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@autRVOE"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@rfcPago"/></xsl:call-template>
	</xsl:template>

	<!-- INE 1.1 -->
	<xsl:template match="ine:INE">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Version"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoProceso"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipoComite"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@IdContabilidad"/></xsl:call-template>
		<xsl:for-each select="ine:Entidad">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ClaveEntidad"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Ambito"/></xsl:call-template>
			<xsl:for-each select="ine:Contabilidad">
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@IdContabilidad"/></xsl:call-template>
			</xsl:for-each>
		</xsl:for-each>
	</xsl:template>

	<!-- Leyendas fiscales 1.0 -->
	<xsl:template match="leyendasFisc:LeyendasFiscales">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@version"/></xsl:call-template>
		<xsl:for-each select="leyendasFisc:Leyenda">
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@disposicionFiscal"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@norma"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@textoLeyenda"/></xsl:call-template>
		</xsl:for-each>
	</xsl:template>

	<!-- Nómina 1.1 (CFDI 3.2) -->
	<xsl:template match="nomina:Nomina">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Version"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@RegistroPatronal"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumEmpleado"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@CURP"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoRegimen"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumSeguridadSocial"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@FechaPago"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@FechaInicialPago"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@FechaFinalPago"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumDiasPagados"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Departamento"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CLABE"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Banco"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@FechaInicioRelLaboral"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Antiguedad"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Puesto"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipoContrato"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipoJornada"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@PeriodicidadPago"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@SalarioBaseCotApor"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@RiesgoPuesto"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@SalarioDiarioIntegrado"/></xsl:call-template>
		<xsl:for-each select="nomina:Percepciones | nomina:Deducciones">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TotalGravado"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TotalExento"/></xsl:call-template>
			<xsl:for-each select="nomina:Percepcion">
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoPercepcion"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Clave"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Concepto"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImporteGravado"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImporteExento"/></xsl:call-template>
			</xsl:for-each>
			<xsl:for-each select="nomina:Deduccion">
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoDeduccion"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Clave"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Concepto"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImporteGravado"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImporteExento"/></xsl:call-template>
			</xsl:for-each>
		</xsl:for-each>
		<xsl:for-each select="nomina:Incapacidades/nomina:Incapacidad">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@DiasIncapacidad"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoIncapacidad"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Descuento"/></xsl:call-template>
		</xsl:for-each>
		<xsl:for-each select="nomina:HorasExtras/nomina:HorasExtra">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Dias"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoHoras"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@HorasExtra"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImportePagado"/></xsl:call-template>
		</xsl:for-each>
	</xsl:template>

	<!-- Nómina 1.2 -->
	<xsl:template match="nomina12:Nomina">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Version"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoNomina"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@FechaPago"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@FechaInicialPago"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@FechaFinalPago"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumDiasPagados"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalPercepciones"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalDeducciones"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalOtrosPagos"/></xsl:call-template>
		<xsl:for-each select="nomina12:Emisor">
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Curp"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@RegistroPatronal"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@RfcPatronOrigen"/></xsl:call-template>
			<xsl:for-each select="nomina12:EntidadSNCF">
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@OrigenRecurso"/></xsl:call-template>
				<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@MontoRecursoPropio"/></xsl:call-template>
			</xsl:for-each>
		</xsl:for-each>
		<xsl:for-each select="nomina12:Receptor">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Curp"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumSeguridadSocial"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@FechaInicioRelLaboral"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Antigüedad"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoContrato"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Sindicalizado"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipoJornada"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoRegimen"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumEmpleado"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Departamento"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Puesto"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@RiesgoPuesto"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@PeriodicidadPago"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Banco"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CuentaBancaria"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@SalarioBaseCotApor"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@SalarioDiarioIntegrado"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ClaveEntFed"/></xsl:call-template>
			<xsl:for-each select="nomina12:SubContratacion">
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@RfcLabora"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@PorcentajeTiempo"/></xsl:call-template>
			</xsl:for-each>
		</xsl:for-each>
		<xsl:for-each select="nomina12:Percepciones">
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalSueldos"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalSeparacionIndemnizacion"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalJubilacionPensionRetiro"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TotalGravado"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TotalExento"/></xsl:call-template>
			<xsl:for-each select="nomina12:Percepcion">
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoPercepcion"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Clave"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Concepto"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImporteGravado"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImporteExento"/></xsl:call-template>
				<xsl:for-each select="nomina12:AccionesOTitulos">
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ValorMercado"/></xsl:call-template>
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@PrecioAlOtorgarse"/></xsl:call-template>
				</xsl:for-each>
				<xsl:for-each select="nomina12:HorasExtra">
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Dias"/></xsl:call-template>
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoHoras"/></xsl:call-template>
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@HorasExtra"/></xsl:call-template>
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImportePagado"/></xsl:call-template>
				</xsl:for-each>
			</xsl:for-each>
			<xsl:for-each select="nomina12:JubilacionPensionRetiro">
				<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalUnaExhibicion"/></xsl:call-template>
				<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalParcialidad"/></xsl:call-template>
				<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@MontoDiario"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@IngresoAcumulable"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@IngresoNoAcumulable"/></xsl:call-template>
			</xsl:for-each>
			<xsl:for-each select="nomina12:SeparacionIndemnizacion">
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TotalPagado"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumAñosServicio"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@UltimoSueldoMensOrd"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@IngresoAcumulable"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@IngresoNoAcumulable"/></xsl:call-template>
			</xsl:for-each>
		</xsl:for-each>
		<xsl:for-each select="nomina12:Deducciones">
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalOtrasDeducciones"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalImpuestosRetenidos"/></xsl:call-template>
			<xsl:for-each select="nomina12:Deduccion">
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoDeduccion"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Clave"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Concepto"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Importe"/></xsl:call-template>
			</xsl:for-each>
		</xsl:for-each>
		<xsl:for-each select="nomina12:OtrosPagos/nomina12:OtroPago">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoOtroPago"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Clave"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Concepto"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Importe"/></xsl:call-template>
			<xsl:for-each select="nomina12:SubsidioAlEmpleo">
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@SubsidioCausado"/></xsl:call-template>
			</xsl:for-each>
			<xsl:for-each select="nomina12:CompensacionSaldosAFavor">
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@SaldoAFavor"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Año"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@RemanenteSalFav"/></xsl:call-template>
			</xsl:for-each>
		</xsl:for-each>
		<xsl:for-each select="nomina12:Incapacidades/nomina12:Incapacidad">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@DiasIncapacidad"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoIncapacidad"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@ImporteMonetario"/></xsl:call-template>
		</xsl:for-each>
	</xsl:template>

	<!-- Recepción de pagos 1.0 (CFDI 3.3) -->
	<xsl:template match="pago10:Pagos">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Version"/></xsl:call-template>
		<xsl:for-each select="pago10:Pago">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@FechaPago"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@FormaDePagoP"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@MonedaP"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipoCambioP"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Monto"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumOperacion"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@RfcEmisorCtaOrd"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NomBancoOrdExt"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CtaOrdenante"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@RfcEmisorCtaBen"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CtaBeneficiario"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipoCadPago"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CertPago"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CadPago"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@SelloPago"/></xsl:call-template>
			<xsl:for-each select="pago10:DoctoRelacionado">
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@IdDocumento"/></xsl:call-template>
				<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Serie"/></xsl:call-template>
				<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Folio"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@MonedaDR"/></xsl:call-template>
				<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipoCambioDR"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@MetodoDePagoDR"/></xsl:call-template>
				<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumParcialidad"/></xsl:call-template>
				<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@ImpSaldoAnt"/></xsl:call-template>
				<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@ImpPagado"/></xsl:call-template>
				<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@ImpSaldoInsoluto"/></xsl:call-template>
			</xsl:for-each>
			<xsl:for-each select="pago10:Impuestos">
				<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalImpuestosRetenidos"/></xsl:call-template>
				<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalImpuestosTrasladados"/></xsl:call-template>
				<xsl:for-each select="pago10:Retenciones/pago10:Retencion">
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Impuesto"/></xsl:call-template>
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Importe"/></xsl:call-template>
				</xsl:for-each>
				<xsl:for-each select="pago10:Traslados/pago10:Traslado">
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Impuesto"/></xsl:call-template>
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoFactor"/></xsl:call-template>
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TasaOCuota"/></xsl:call-template>
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Importe"/></xsl:call-template>
				</xsl:for-each>
			</xsl:for-each>
		</xsl:for-each>
	</xsl:template>

	<!-- Recepción de pagos 2.0 (CFDI 4.0) -->
	<xsl:template match="pago20:Pagos">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Version"/></xsl:call-template>
		<xsl:for-each select="pago20:Totales">
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalRetencionesIVA"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalRetencionesISR"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalRetencionesIEPS"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalTrasladosBaseIVA16"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalTrasladosImpuestoIVA16"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalTrasladosBaseIVA8"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalTrasladosImpuestoIVA8"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalTrasladosBaseIVA0"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalTrasladosImpuestoIVA0"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalTrasladosBaseIVAExento"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@MontoTotalPagos"/></xsl:call-template>
		</xsl:for-each>
		<xsl:for-each select="pago20:Pago">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@FechaPago"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@FormaDePagoP"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@MonedaP"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipoCambioP"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Monto"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumOperacion"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@RfcEmisorCtaOrd"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NomBancoOrdExt"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CtaOrdenante"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@RfcEmisorCtaBen"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CtaBeneficiario"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipoCadPago"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CertPago"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CadPago"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@SelloPago"/></xsl:call-template>
			<xsl:for-each select="pago20:DoctoRelacionado">
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@IdDocumento"/></xsl:call-template>
				<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Serie"/></xsl:call-template>
				<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Folio"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@MonedaDR"/></xsl:call-template>
				<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@EquivalenciaDR"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumParcialidad"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImpSaldoAnt"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImpPagado"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImpSaldoInsoluto"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ObjetoImpDR"/></xsl:call-template>
				<xsl:for-each select="pago20:ImpuestosDR/pago20:RetencionesDR/pago20:RetencionDR">
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@BaseDR"/></xsl:call-template>
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImpuestoDR"/></xsl:call-template>
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoFactorDR"/></xsl:call-template>
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TasaOCuotaDR"/></xsl:call-template>
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImporteDR"/></xsl:call-template>
				</xsl:for-each>
				<xsl:for-each select="pago20:ImpuestosDR/pago20:TrasladosDR/pago20:TrasladoDR">
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@BaseDR"/></xsl:call-template>
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImpuestoDR"/></xsl:call-template>
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoFactorDR"/></xsl:call-template>
					<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TasaOCuotaDR"/></xsl:call-template>
					<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@ImporteDR"/></xsl:call-template>
				</xsl:for-each>
			</xsl:for-each>
			<xsl:for-each select="pago20:ImpuestosP/pago20:RetencionesP/pago20:RetencionP">
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImpuestoP"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImporteP"/></xsl:call-template>
			</xsl:for-each>
			<xsl:for-each select="pago20:ImpuestosP/pago20:TrasladosP/pago20:TrasladoP">
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@BaseP"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ImpuestoP"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoFactorP"/></xsl:call-template>
				<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TasaOCuotaP"/></xsl:call-template>
				<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@ImporteP"/></xsl:call-template>
			</xsl:for-each>
		</xsl:for-each>
	</xsl:template>

	<!-- Carta Porte 3.1 and 3.0, transport by road (the ones the program issues): same order but for
		3.0's RegimenAduanero attribute, which 3.1 turned into the RegimenesAduaneros element -->
	<xsl:template match="cartaporte31:CartaPorte | cartaporte30:CartaPorte">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Version"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@IdCCP"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TranspInternac"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@RegimenAduanero"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@EntradaSalidaMerc"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@PaisOrigenDestino"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@ViaEntradaSalida"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TotalDistRec"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@RegistroISTMO"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@UbicacionPoloOrigen"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@UbicacionPoloDestino"/></xsl:call-template>
		<xsl:for-each select="cartaporte31:RegimenesAduaneros/cartaporte31:RegimenAduaneroCCP">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@RegimenAduanero"/></xsl:call-template>
		</xsl:for-each>
		<xsl:for-each select="cartaporte31:Ubicaciones/cartaporte31:Ubicacion | cartaporte30:Ubicaciones/cartaporte30:Ubicacion">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoUbicacion"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@IDUbicacion"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@RFCRemitenteDestinatario"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NombreRemitenteDestinatario"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumRegIdTrib"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@ResidenciaFiscal"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumEstacion"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NombreEstacion"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NavegacionTrafico"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@FechaHoraSalidaLlegada"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipoEstacion"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@DistanciaRecorrida"/></xsl:call-template>
			<xsl:apply-templates select="cartaporte31:Domicilio | cartaporte30:Domicilio"/>
		</xsl:for-each>
		<xsl:for-each select="cartaporte31:Mercancias | cartaporte30:Mercancias">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@PesoBrutoTotal"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@UnidadPeso"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@PesoNetoTotal"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumTotalMercancias"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CargoPorTasacion"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@LogisticaInversaRecoleccionDevolucion"/></xsl:call-template>
			<xsl:apply-templates select="cartaporte31:Mercancia | cartaporte30:Mercancia"/>
			<xsl:for-each select="cartaporte31:Autotransporte | cartaporte30:Autotransporte">
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@PermSCT"/></xsl:call-template>
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumPermisoSCT"/></xsl:call-template>
				<xsl:for-each select="cartaporte31:IdentificacionVehicular | cartaporte30:IdentificacionVehicular">
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ConfigVehicular"/></xsl:call-template>
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@PesoBrutoVehicular"/></xsl:call-template>
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@PlacaVM"/></xsl:call-template>
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@AnioModeloVM"/></xsl:call-template>
				</xsl:for-each>
				<xsl:for-each select="cartaporte31:Seguros | cartaporte30:Seguros">
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@AseguraRespCivil"/></xsl:call-template>
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@PolizaRespCivil"/></xsl:call-template>
					<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@AseguraMedAmbiente"/></xsl:call-template>
					<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@PolizaMedAmbiente"/></xsl:call-template>
					<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@AseguraCarga"/></xsl:call-template>
					<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@PolizaCarga"/></xsl:call-template>
					<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@PrimaSeguro"/></xsl:call-template>
				</xsl:for-each>
				<xsl:for-each select="cartaporte31:Remolques/cartaporte31:Remolque | cartaporte30:Remolques/cartaporte30:Remolque">
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@SubTipoRem"/></xsl:call-template>
					<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Placa"/></xsl:call-template>
				</xsl:for-each>
			</xsl:for-each>
		</xsl:for-each>
		<xsl:for-each select="cartaporte31:FiguraTransporte/cartaporte31:TiposFigura | cartaporte30:FiguraTransporte/cartaporte30:TiposFigura">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoFigura"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@RFCFigura"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumLicencia"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NombreFigura"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumRegIdTribFigura"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@ResidenciaFiscalFigura"/></xsl:call-template>
			<xsl:for-each select="cartaporte31:PartesTransporte | cartaporte30:PartesTransporte">
				<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ParteTransporte"/></xsl:call-template>
			</xsl:for-each>
			<xsl:apply-templates select="cartaporte31:Domicilio | cartaporte30:Domicilio"/>
		</xsl:for-each>
	</xsl:template>

	<xsl:template match="cartaporte31:Domicilio | cartaporte30:Domicilio">
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Calle"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumeroExterior"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumeroInterior"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Colonia"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Localidad"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Referencia"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Municipio"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Estado"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Pais"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@CodigoPostal"/></xsl:call-template>
	</xsl:template>

	<xsl:template match="cartaporte31:Mercancia | cartaporte30:Mercancia">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@BienesTransp"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@ClaveSTCC"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Descripcion"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Cantidad"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@ClaveUnidad"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Unidad"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Dimensiones"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@MaterialPeligroso"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CveMaterialPeligroso"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Embalaje"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@DescripEmbalaje"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@SectorCOFEPRIS"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NombreIngredienteActivo"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NomQuimico"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@DenominacionGenericaProd"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@DenominacionDistintivaProd"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Fabricante"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@FechaCaducidad"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@LoteMedicamento"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@FormaFarmaceutica"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CondicionesEspTransp"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@RegistroSanitarioFolioAutorizacion"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@PermisoImportacion"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@FolioImpoVUCEM"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumCAS"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@RazonSocialEmpImp"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumRegSanPlagCOFEPRIS"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@DatosFabricante"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@DatosFormulador"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@DatosMaquilador"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@UsoAutorizado"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@PesoEnKg"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@ValorMercancia"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Moneda"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@FraccionArancelaria"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@UUIDComercioExt"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipoMateria"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@DescripcionMateria"/></xsl:call-template>
		<xsl:for-each select="cartaporte31:DocumentacionAduanera | cartaporte30:DocumentacionAduanera">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoDocumento"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumPedimento"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@IdentDocAduanero"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@RFCImpo"/></xsl:call-template>
		</xsl:for-each>
		<xsl:for-each select="cartaporte31:GuiasIdentificacion | cartaporte30:GuiasIdentificacion">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumeroGuiaIdentificacion"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@DescripGuiaIdentificacion"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@PesoGuiaIdentificacion"/></xsl:call-template>
		</xsl:for-each>
		<xsl:for-each select="cartaporte31:CantidadTransporta | cartaporte30:CantidadTransporta">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Cantidad"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@IDOrigen"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@IDDestino"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CvesTransporte"/></xsl:call-template>
		</xsl:for-each>
		<xsl:for-each select="cartaporte31:DetalleMercancia | cartaporte30:DetalleMercancia">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@UnidadPesoMerc"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@PesoBruto"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@PesoNeto"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@PesoTara"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumPiezas"/></xsl:call-template>
		</xsl:for-each>
	</xsl:template>

</xsl:stylesheet>
