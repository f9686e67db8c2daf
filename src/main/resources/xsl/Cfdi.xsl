<?xml version="1.0" encoding="UTF-8"?>
<!--
	Default PDF template of a CFDI ("Def_CFDI", category "Cfdi"): XSL-FO over the data that
	facade/reports/IncomeReport (preview, with a watermark) and IncomeExpenseReport (issued and
	received CFDI) hand to FopReportService: the emisor, receptor and comprobante elements that
	CfdiXmlBuilder writes, under one root. The program keeps the template text in its settings
	(key "__136__|Def_CFDI"), as the PDF templates screen saves it.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:fo="http://www.w3.org/1999/XSL/Format">

	<xsl:output method="xml" encoding="UTF-8" indent="no"/>

	<xsl:template match="/*">
		<fo:root font-family="Helvetica" font-size="8pt">
			<fo:layout-master-set>
				<fo:simple-page-master master-name="carta" page-width="21.59cm" page-height="27.94cm" margin="1.2cm">
					<fo:region-body margin-bottom="1cm">
						<xsl:if test="emisor/watermark">
							<xsl:attribute name="background-image">url('<xsl:value-of select="emisor/watermark"/>')</xsl:attribute>
							<xsl:attribute name="background-repeat">no-repeat</xsl:attribute>
							<xsl:attribute name="background-position-horizontal">center</xsl:attribute>
							<xsl:attribute name="background-position-vertical">center</xsl:attribute>
						</xsl:if>
					</fo:region-body>
					<fo:region-after extent="0.8cm"/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="carta">
				<fo:static-content flow-name="xsl-region-after">
					<fo:block text-align="center" font-size="7pt">Este documento es una representación impresa de un CFDI. Página <fo:page-number/></fo:block>
				</fo:static-content>
				<fo:flow flow-name="xsl-region-body">
					<xsl:apply-templates select="emisor"/>
					<xsl:apply-templates select="receptor"/>
					<xsl:apply-templates select="comprobante"/>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

	<xsl:template match="emisor">
		<fo:table width="100%" table-layout="fixed">
			<fo:table-column column-width="4cm"/>
			<fo:table-column column-width="proportional-column-width(1)"/>
			<fo:table-column column-width="6cm"/>
			<fo:table-body>
				<fo:table-row>
					<fo:table-cell>
						<fo:block><fo:external-graphic src="{logo}" width="3.5cm" height="2.5cm" content-width="scale-down-to-fit" content-height="scale-down-to-fit"/></fo:block>
					</fo:table-cell>
					<fo:table-cell>
						<fo:block font-size="11pt" font-weight="bold"><xsl:value-of select="nombre"/></fo:block>
						<fo:block>RFC: <xsl:value-of select="rfc"/></fo:block>
						<fo:block>Régimen fiscal: <xsl:value-of select="regimen"/></fo:block>
						<fo:block><xsl:value-of select="concat(calle, ' ', exterior, ' ', interior, ' ', colonia)"/></fo:block>
						<fo:block><xsl:value-of select="concat(municipio, ' ', estado, ' ', pais, ' C.P. ', codigoPostal)"/></fo:block>
						<fo:block><xsl:value-of select="concat(telefono, ' ', email, ' ', paginaweb)"/></fo:block>
					</fo:table-cell>
					<fo:table-cell>
						<xsl:for-each select="../comprobante">
							<fo:block font-size="11pt" font-weight="bold" text-align="right"><xsl:value-of select="categoria"/></fo:block>
							<fo:block text-align="right">Serie y folio: <xsl:value-of select="concat(serie, ' ', folio)"/></fo:block>
							<fo:block text-align="right">Fecha: <xsl:value-of select="fechaExpedicion"/></fo:block>
							<fo:block text-align="right">Lugar de expedición: <xsl:value-of select="lugarExpedicion"/></fo:block>
							<fo:block text-align="right">Folio fiscal: <xsl:value-of select="uuid"/></fo:block>
							<fo:block text-align="right"><xsl:value-of select="version"/></fo:block>
						</xsl:for-each>
					</fo:table-cell>
				</fo:table-row>
			</fo:table-body>
		</fo:table>
	</xsl:template>

	<xsl:template match="receptor">
		<fo:block space-before="4mm" padding="1mm" border="0.5pt solid black">
			<fo:block font-weight="bold">Receptor: <xsl:value-of select="nombre"/></fo:block>
			<fo:block>RFC: <xsl:value-of select="rfc"/>   Uso del CFDI: <xsl:value-of select="uso"/>   Régimen fiscal: <xsl:value-of select="regimen"/></fo:block>
			<xsl:if test="codigoPostal">
				<fo:block><xsl:value-of select="concat(calle, ' ', exterior, ' ', interior, ' ', colonia, ' ', municipio, ' ', estado, ' ', pais, ' C.P. ', codigoPostal)"/></fo:block>
			</xsl:if>
		</fo:block>
	</xsl:template>

	<xsl:template match="comprobante">
		<fo:table width="100%" table-layout="fixed" space-before="4mm" border-bottom="0.5pt solid black">
			<fo:table-column column-width="1.6cm"/>
			<fo:table-column column-width="2.4cm"/>
			<fo:table-column column-width="1.8cm"/>
			<fo:table-column column-width="proportional-column-width(1)"/>
			<fo:table-column column-width="2.4cm"/>
			<fo:table-column column-width="2.4cm"/>
			<fo:table-header font-weight="bold" border-bottom="0.5pt solid black">
				<fo:table-row>
					<fo:table-cell><fo:block>Cantidad</fo:block></fo:table-cell>
					<fo:table-cell><fo:block>Unidad</fo:block></fo:table-cell>
					<fo:table-cell><fo:block>Clave</fo:block></fo:table-cell>
					<fo:table-cell><fo:block>Descripción</fo:block></fo:table-cell>
					<fo:table-cell><fo:block text-align="right">Valor unitario</fo:block></fo:table-cell>
					<fo:table-cell><fo:block text-align="right">Importe</fo:block></fo:table-cell>
				</fo:table-row>
			</fo:table-header>
			<fo:table-body>
				<xsl:for-each select="partidas/partida">
					<fo:table-row>
						<fo:table-cell><fo:block><xsl:value-of select="cantidad"/></fo:block></fo:table-cell>
						<fo:table-cell><fo:block><xsl:value-of select="concat(unidadSatClave, ' ', unidad)"/></fo:block></fo:table-cell>
						<fo:table-cell><fo:block><xsl:value-of select="codigoSatClave"/></fo:block></fo:table-cell>
						<fo:table-cell>
							<fo:block><xsl:value-of select="concat(codigo, ' ', descripcion)"/></fo:block>
							<xsl:if test="string(comentarios)"><fo:block font-size="7pt"><xsl:value-of select="comentarios"/></fo:block></xsl:if>
						</fo:table-cell>
						<fo:table-cell><fo:block text-align="right"><xsl:value-of select="precioUnitario"/></fo:block></fo:table-cell>
						<fo:table-cell><fo:block text-align="right"><xsl:value-of select="importe"/></fo:block></fo:table-cell>
					</fo:table-row>
				</xsl:for-each>
			</fo:table-body>
		</fo:table>

		<fo:block space-before="2mm" text-align="right">Subtotal: <xsl:value-of select="subtotal"/></fo:block>
		<xsl:if test="string(descuento)"><fo:block text-align="right">Descuento: <xsl:value-of select="descuento"/></fo:block></xsl:if>
		<xsl:for-each select="impuestos/impuesto">
			<fo:block text-align="right"><xsl:value-of select="concat(tipo, ' ', nombreUnico)"/>: <xsl:value-of select="valor"/></fo:block>
		</xsl:for-each>
		<fo:block text-align="right" font-weight="bold">Total: <xsl:value-of select="concat(total, ' ', moneda)"/></fo:block>
		<fo:block text-align="right"><xsl:value-of select="totalLetra"/></fo:block>

		<fo:block space-before="2mm">Forma de pago: <xsl:value-of select="formaPago"/>   Método de pago: <xsl:value-of select="metodoPago"/>   Moneda: <xsl:value-of select="moneda"/>   Tipo de cambio: <xsl:value-of select="tipoCambio"/></fo:block>
		<fo:block>Condiciones de pago: <xsl:value-of select="condicionesPago"/>   Tipo de comprobante: <xsl:value-of select="tipoComprobante"/>   Exportación: <xsl:value-of select="exportacion"/></fo:block>
		<xsl:if test="string(comentarios)"><fo:block>Comentarios: <xsl:value-of select="comentarios"/></fo:block></xsl:if>

		<xsl:for-each select="cfdisrelacionados">
			<fo:block space-before="2mm" font-weight="bold">CFDI relacionados (<xsl:value-of select="tipoRelacion"/>)</fo:block>
			<xsl:for-each select="cfdirelacionado">
				<fo:block><xsl:value-of select="concat(uuid, ' ', serieFolio, ' ', fecha)"/></fo:block>
			</xsl:for-each>
		</xsl:for-each>

		<xsl:apply-templates select="nomina"/>

		<fo:table width="100%" table-layout="fixed" space-before="4mm">
			<fo:table-column column-width="3.5cm"/>
			<fo:table-column column-width="proportional-column-width(1)"/>
			<fo:table-body>
				<fo:table-row>
					<fo:table-cell>
						<fo:block><fo:external-graphic src="{qrcode}" content-width="3.2cm" content-height="3.2cm"/></fo:block>
					</fo:table-cell>
					<fo:table-cell font-size="6.5pt">
						<fo:block>Certificado del emisor: <xsl:value-of select="noCertificado"/>   Certificado del SAT: <xsl:value-of select="noCertificadoSat"/>   Fecha de certificación: <xsl:value-of select="fechaTimbrado"/></fo:block>
						<fo:block font-weight="bold" space-before="1mm">Sello digital del CFDI</fo:block>
						<fo:block><xsl:call-template name="partir"><xsl:with-param name="texto" select="selloCfd"/></xsl:call-template></fo:block>
						<fo:block font-weight="bold" space-before="1mm">Sello digital del SAT</fo:block>
						<fo:block><xsl:call-template name="partir"><xsl:with-param name="texto" select="selloSat"/></xsl:call-template></fo:block>
						<fo:block font-weight="bold" space-before="1mm">Cadena original del complemento de certificación digital del SAT</fo:block>
						<fo:block><xsl:call-template name="partir"><xsl:with-param name="texto" select="tfdCadenaOriginal"/></xsl:call-template></fo:block>
					</fo:table-cell>
				</fo:table-row>
			</fo:table-body>
		</fo:table>
	</xsl:template>

	<xsl:template match="nomina">
		<fo:block space-before="3mm" font-weight="bold"><xsl:value-of select="tipoRecibo"/></fo:block>
		<fo:block>Empleado: <xsl:value-of select="numeroEmpleado"/>   CURP: <xsl:value-of select="curp"/>   NSS: <xsl:value-of select="numeroSeguridadSocial"/>   Puesto: <xsl:value-of select="puesto"/></fo:block>
		<fo:block>Periodo: <xsl:value-of select="concat(fechaInicialPago, ' a ', fechaFinalPago)"/>   Fecha de pago: <xsl:value-of select="fechaPago"/>   Días pagados: <xsl:value-of select="numeroDiasPagados"/>   SDI: <xsl:value-of select="salarioDiarioIntegrado"/></fo:block>
		<fo:block space-before="1mm" font-weight="bold">Percepciones: <xsl:value-of select="percepciones/total"/></fo:block>
		<xsl:for-each select="percepciones/percepcion">
			<fo:block><xsl:value-of select="concat(clave, ' ', concepto, ': ', importe)"/></fo:block>
		</xsl:for-each>
		<fo:block space-before="1mm" font-weight="bold">Deducciones: <xsl:value-of select="deducciones/total"/></fo:block>
		<xsl:for-each select="deducciones/deduccion">
			<fo:block><xsl:value-of select="concat(clave, ' ', concepto, ': ', importe)"/></fo:block>
		</xsl:for-each>
	</xsl:template>

	<!-- Long values without spaces (seals, cadena original) get a zero-width space every 90
		characters, where the line may break. -->
	<xsl:template name="partir">
		<xsl:param name="texto"/>
		<xsl:value-of select="substring($texto, 1, 90)"/>
		<xsl:if test="string-length($texto) &gt; 90">
			<xsl:text>&#x200B;</xsl:text>
			<xsl:call-template name="partir"><xsl:with-param name="texto" select="substring($texto, 91)"/></xsl:call-template>
		</xsl:if>
	</xsl:template>

</xsl:stylesheet>
