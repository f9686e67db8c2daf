<?xml version="1.0" encoding="UTF-8"?>
<!--
	Shared by every cadena original stylesheet in this folder (xsl:include href="utilerias.xslt").
	Each value is written as "|" followed by the value with its whitespace collapsed (normalize-space).
	Requerido writes the separator even when the attribute is absent; Opcional skips an absent one.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

	<xsl:template name="Requerido">
		<xsl:param name="valor"/>
		<xsl:text>|</xsl:text>
		<xsl:value-of select="normalize-space(string($valor))"/>
	</xsl:template>

	<xsl:template name="Opcional">
		<xsl:param name="valor"/>
		<xsl:if test="$valor">
			<xsl:text>|</xsl:text>
			<xsl:value-of select="normalize-space(string($valor))"/>
		</xsl:if>
	</xsl:template>

</xsl:stylesheet>
