<?xml version="1.0" encoding="UTF-8"?>
<!--
	Cadena original of the Timbre Fiscal Digital 1.0, sealed with the stamping certificate:
	||version|UUID|FechaTimbrado|selloCFD|noCertificadoSAT||
	Used by com.belnovio.certs.CfdiXml.cadenaOriginalTfd; found under CfdiXml's baseDir.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:tfd="http://www.sat.gob.mx/TimbreFiscalDigital">

	<xsl:include href="utilerias.xslt"/>

	<xsl:output method="text" version="1.0" encoding="UTF-8" indent="no"/>

	<xsl:template match="/">
		<xsl:text>|</xsl:text>
		<xsl:apply-templates select="//tfd:TimbreFiscalDigital[1]"/>
		<xsl:text>||</xsl:text>
	</xsl:template>

	<xsl:template match="tfd:TimbreFiscalDigital">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@version"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@UUID"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@FechaTimbrado"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@selloCFD"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@noCertificadoSAT"/></xsl:call-template>
	</xsl:template>

</xsl:stylesheet>
