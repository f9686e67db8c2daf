<?xml version="1.0" encoding="UTF-8"?>
<!--
	Cadena original of a CFDI 3.2 (Anexo 20): "||", the values of the attributes in the order of the
	schema, each preceded by "|", and "||" at the end. Optional attributes are left out when absent.
	Serie, folio, sello, certificado and motivoDescuento are not part of it.
	Used by com.belnovio.certs.CfdiXml.cadenaOriginal; found under CfdiXml's baseDir.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:cfdi="http://www.sat.gob.mx/cfd/3">

	<xsl:include href="utilerias.xslt"/>
	<xsl:include href="complementos.xslt"/>

	<xsl:output method="text" version="1.0" encoding="UTF-8" indent="no"/>

	<xsl:template match="/">
		<xsl:text>|</xsl:text>
		<xsl:apply-templates select="/cfdi:Comprobante"/>
		<xsl:text>||</xsl:text>
	</xsl:template>

	<xsl:template match="cfdi:Comprobante">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@version"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@fecha"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@tipoDeComprobante"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@formaDePago"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@condicionesDePago"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@subTotal"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@descuento"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@TipoCambio"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@Moneda"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@total"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@metodoDePago"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@LugarExpedicion"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@NumCtaPago"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@FolioFiscalOrig"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@SerieFolioFiscalOrig"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@FechaFolioFiscalOrig"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@MontoFolioFiscalOrig"/></xsl:call-template>
		<xsl:apply-templates select="cfdi:Emisor"/>
		<xsl:apply-templates select="cfdi:Receptor"/>
		<xsl:apply-templates select="cfdi:Conceptos/cfdi:Concepto"/>
		<xsl:apply-templates select="cfdi:Impuestos"/>
		<xsl:apply-templates select="cfdi:Complemento/*"/>
	</xsl:template>

	<xsl:template match="cfdi:Emisor">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@rfc"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@nombre"/></xsl:call-template>
		<xsl:for-each select="cfdi:DomicilioFiscal">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@calle"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@noExterior"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@noInterior"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@colonia"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@localidad"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@referencia"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@municipio"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@estado"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@pais"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@codigoPostal"/></xsl:call-template>
		</xsl:for-each>
		<xsl:apply-templates select="cfdi:ExpedidoEn"/>
		<xsl:for-each select="cfdi:RegimenFiscal">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@Regimen"/></xsl:call-template>
		</xsl:for-each>
	</xsl:template>

	<xsl:template match="cfdi:Receptor">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@rfc"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@nombre"/></xsl:call-template>
		<xsl:apply-templates select="cfdi:Domicilio"/>
	</xsl:template>

	<!-- t_Ubicacion: the issuing place and the receiver's address. -->
	<xsl:template match="cfdi:ExpedidoEn | cfdi:Domicilio">
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@calle"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@noExterior"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@noInterior"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@colonia"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@localidad"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@referencia"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@municipio"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@estado"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@pais"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@codigoPostal"/></xsl:call-template>
	</xsl:template>

	<xsl:template match="cfdi:Concepto">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@cantidad"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@unidad"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@noIdentificacion"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@descripcion"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@valorUnitario"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@importe"/></xsl:call-template>
		<xsl:apply-templates select="cfdi:InformacionAduanera"/>
		<xsl:for-each select="cfdi:CuentaPredial">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@numero"/></xsl:call-template>
		</xsl:for-each>
		<xsl:apply-templates select="cfdi:ComplementoConcepto/*"/>
		<xsl:for-each select="cfdi:Parte">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@cantidad"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@unidad"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@noIdentificacion"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@descripcion"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@valorUnitario"/></xsl:call-template>
			<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@importe"/></xsl:call-template>
			<xsl:apply-templates select="cfdi:InformacionAduanera"/>
		</xsl:for-each>
	</xsl:template>

	<xsl:template match="cfdi:InformacionAduanera">
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@numero"/></xsl:call-template>
		<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@fecha"/></xsl:call-template>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@aduana"/></xsl:call-template>
	</xsl:template>

	<!-- The totals follow their lists: retentions, totalImpuestosRetenidos, transfers, totalImpuestosTrasladados. -->
	<xsl:template match="cfdi:Comprobante/cfdi:Impuestos">
		<xsl:for-each select="cfdi:Retenciones/cfdi:Retencion">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@impuesto"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@importe"/></xsl:call-template>
		</xsl:for-each>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@totalImpuestosRetenidos"/></xsl:call-template>
		<xsl:for-each select="cfdi:Traslados/cfdi:Traslado">
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@impuesto"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@tasa"/></xsl:call-template>
			<xsl:call-template name="Requerido"><xsl:with-param name="valor" select="@importe"/></xsl:call-template>
		</xsl:for-each>
		<xsl:call-template name="Opcional"><xsl:with-param name="valor" select="@totalImpuestosTrasladados"/></xsl:call-template>
	</xsl:template>

</xsl:stylesheet>
