<?xml version="1.0" encoding="UTF-8"?>
<!--
	Cadena original of the accounts catalog, contabilidad electrónica 1.3 (Anexo 24): "||", the
	values of the attributes in the order of the schema, each preceded by "|", and "||" at the end.
	Sello, noCertificado and Certificado are left out. Used by com.belnovio.certs.AccountingReports.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:catalogocuentas="http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/CatalogoCuentas">

	<xsl:include href="../utilerias.xslt"/>

	<xsl:output method="text" version="1.0" encoding="UTF-8" indent="no"/>

	<xsl:template match="/">
		<xsl:text>|</xsl:text>
		<xsl:apply-templates select="/catalogocuentas:Catalogo"/>
		<xsl:text>||</xsl:text>
	</xsl:template>

	<xsl:template match="catalogocuentas:Catalogo">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Version"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@RFC"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Mes"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Anio"/></xsl:call-template>
		<xsl:apply-templates select="catalogocuentas:Ctas"/>
	</xsl:template>

	<xsl:template match="catalogocuentas:Ctas">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@CodAgrup"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@NumCta"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Desc"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@SubCtaDe"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Nivel"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Natur"/></xsl:call-template>
	</xsl:template>

</xsl:stylesheet>
