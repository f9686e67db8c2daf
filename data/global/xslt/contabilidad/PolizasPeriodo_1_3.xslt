<?xml version="1.0" encoding="UTF-8"?>
<!--
	Cadena original of the journal entries of the period (pólizas del periodo), contabilidad
	electrónica 1.3 (Anexo 24): "||", the values of the attributes in the order of the schema, each
	preceded by "|", and "||" at the end. Sello, noCertificado and Certificado are left out. Used by
	com.belnovio.certs.AccountingReports.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:PLZ="http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/PolizasPeriodo">

	<xsl:include href="../utilerias.xslt"/>

	<xsl:output method="text" version="1.0" encoding="UTF-8" indent="no"/>

	<xsl:template match="/">
		<xsl:text>|</xsl:text>
		<xsl:apply-templates select="/PLZ:Polizas"/>
		<xsl:text>||</xsl:text>
	</xsl:template>

	<xsl:template match="PLZ:Polizas">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Version"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@RFC"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Mes"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Anio"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoSolicitud"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumOrden"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumTramite"/></xsl:call-template>
		<xsl:apply-templates select="PLZ:Poliza"/>
	</xsl:template>

	<xsl:template match="PLZ:Poliza">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumUnIdenPol"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Fecha"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Concepto"/></xsl:call-template>
		<xsl:apply-templates select="PLZ:Transaccion"/>
	</xsl:template>

	<xsl:template match="PLZ:Transaccion">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumCta"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@DesCta"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Concepto"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Debe"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Haber"/></xsl:call-template>
		<xsl:apply-templates select="PLZ:CompNal"/>
		<xsl:apply-templates select="PLZ:CompNalOtr"/>
		<xsl:apply-templates select="PLZ:CompExt"/>
		<xsl:apply-templates select="PLZ:Cheque"/>
		<xsl:apply-templates select="PLZ:Transferencia"/>
		<xsl:apply-templates select="PLZ:OtrMetodoPago"/>
	</xsl:template>

	<xsl:template match="PLZ:CompNal">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@UUID_CFDI"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@RFC"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@MontoTotal"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Moneda"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipCamb"/></xsl:call-template>
	</xsl:template>

	<xsl:template match="PLZ:CompNalOtr">
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CFD_CBB_Serie"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@CFD_CBB_NumFol"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@RFC"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@MontoTotal"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Moneda"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipCamb"/></xsl:call-template>
	</xsl:template>

	<xsl:template match="PLZ:CompExt">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumFactExt"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TaxID"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@MontoTotal"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Moneda"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipCamb"/></xsl:call-template>
	</xsl:template>

	<xsl:template match="PLZ:Cheque">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Num"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@BanEmisNal"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@BanEmisExt"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@CtaOri"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Fecha"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Benef"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@RFC"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Monto"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Moneda"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipCamb"/></xsl:call-template>
	</xsl:template>

	<xsl:template match="PLZ:Transferencia">
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CtaOri"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@BancoOriNal"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@BancoOriExt"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@CtaDest"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@BancoDestNal"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@BancoDestExt"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Fecha"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Benef"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@RFC"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Monto"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Moneda"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipCamb"/></xsl:call-template>
	</xsl:template>

	<xsl:template match="PLZ:OtrMetodoPago">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@MetPagoPol"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Fecha"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Benef"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@RFC"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Monto"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Moneda"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipCamb"/></xsl:call-template>
	</xsl:template>

</xsl:stylesheet>
