<?xml version="1.0" encoding="UTF-8"?>
<!--
	Cadena original of the folios ledger (auxiliar de folios), contabilidad electrónica 1.3
	(Anexo 24): "||", the values of the attributes in the order of the schema, each preceded by "|",
	and "||" at the end. Sello, noCertificado and Certificado are left out. Used by
	com.belnovio.certs.AccountingReports.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:RepAux="http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarFolios">

	<xsl:include href="../utilerias.xslt"/>

	<xsl:output method="text" version="1.0" encoding="UTF-8" indent="no"/>

	<xsl:template match="/">
		<xsl:text>|</xsl:text>
		<xsl:apply-templates select="/RepAux:RepAuxFol"/>
		<xsl:text>||</xsl:text>
	</xsl:template>

	<xsl:template match="RepAux:RepAuxFol">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Version"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@RFC"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Mes"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Anio"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoSolicitud"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumOrden"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumTramite"/></xsl:call-template>
		<xsl:apply-templates select="RepAux:DetAuxFol"/>
	</xsl:template>

	<xsl:template match="RepAux:DetAuxFol">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumUnIdenPol"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Fecha"/></xsl:call-template>
		<xsl:apply-templates select="RepAux:ComprNal"/>
		<xsl:apply-templates select="RepAux:ComprNalOtr"/>
		<xsl:apply-templates select="RepAux:ComprExt"/>
	</xsl:template>

	<xsl:template match="RepAux:ComprNal">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@UUID_CFDI"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@MontoTotal"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@RFC"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@MetPagoAux"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Moneda"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipCamb"/></xsl:call-template>
	</xsl:template>

	<xsl:template match="RepAux:ComprNalOtr">
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@CFD_CBB_Serie"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@CFD_CBB_NumFol"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@MontoTotal"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@RFC"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@MetPagoAux"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Moneda"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipCamb"/></xsl:call-template>
	</xsl:template>

	<xsl:template match="RepAux:ComprExt">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumFactExt"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TaxID"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@MontoTotal"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@MetPagoAux"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Moneda"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipCamb"/></xsl:call-template>
	</xsl:template>

</xsl:stylesheet>
