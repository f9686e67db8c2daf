<?xml version="1.0" encoding="UTF-8"?>
<!--
	Cadena original of the trial balance, contabilidad electrónica 1.3 (Anexo 24): "||", the values
	of the attributes in the order of the schema, each preceded by "|", and "||" at the end. Sello,
	noCertificado and Certificado are left out. Used by com.belnovio.certs.AccountingReports.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:BCE="http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/BalanzaComprobacion">

	<xsl:include href="../utilerias.xslt"/>

	<xsl:output method="text" version="1.0" encoding="UTF-8" indent="no"/>

	<xsl:template match="/">
		<xsl:text>|</xsl:text>
		<xsl:apply-templates select="/BCE:Balanza"/>
		<xsl:text>||</xsl:text>
	</xsl:template>

	<xsl:template match="BCE:Balanza">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Version"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@RFC"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Mes"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Anio"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@TipoEnvio"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@FechaModBal"/></xsl:call-template>
		<xsl:apply-templates select="BCE:Ctas"/>
	</xsl:template>

	<xsl:template match="BCE:Ctas">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumCta"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@SaldoIni"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Debe"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Haber"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@SaldoFin"/></xsl:call-template>
	</xsl:template>

</xsl:stylesheet>
