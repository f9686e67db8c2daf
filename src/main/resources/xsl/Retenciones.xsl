<?xml version="1.0" encoding="UTF-8"?>
<!--
	Default PDF template of a CFDI de retenciones ("Def_Retenciones", category "Retenciones"):
	XSL-FO over the data that facade/reports/RetentionPaymentReport hands to FopReportService, the
	emisor, receptor and comprobante elements CfdiXmlBuilder writes for versions 1.0 and 2.0, under
	one root. The program keeps the template text in its settings (key "__136__|Def_Retenciones").
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:fo="http://www.w3.org/1999/XSL/Format">

	<xsl:output method="xml" encoding="UTF-8" indent="no"/>

	<xsl:template match="/*">
		<fo:root font-family="Helvetica" font-size="8pt">
			<fo:layout-master-set>
				<fo:simple-page-master master-name="carta" page-width="21.59cm" page-height="27.94cm" margin="1.2cm">
					<fo:region-body margin-bottom="1cm"/>
					<fo:region-after extent="0.8cm"/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="carta">
				<fo:static-content flow-name="xsl-region-after">
					<fo:block text-align="center" font-size="7pt">Este documento es una representación impresa de un CFDI de retenciones e información de pagos. Página <fo:page-number/></fo:block>
				</fo:static-content>
				<fo:flow flow-name="xsl-region-body">
					<xsl:for-each select="emisor">
						<fo:block><fo:external-graphic src="{logo}" width="3.5cm" height="2.5cm" content-width="scale-down-to-fit" content-height="scale-down-to-fit"/></fo:block>
						<fo:block font-size="11pt" font-weight="bold"><xsl:value-of select="nombre"/></fo:block>
						<fo:block>RFC: <xsl:value-of select="rfc"/>   CURP: <xsl:value-of select="curp"/>   Régimen fiscal: <xsl:value-of select="regimen"/></fo:block>
					</xsl:for-each>
					<xsl:for-each select="receptor">
						<fo:block space-before="3mm" padding="1mm" border="0.5pt solid black">
							<fo:block font-weight="bold">Receptor (<xsl:value-of select="nacionalidad"/>): <xsl:value-of select="nombre"/></fo:block>
							<fo:block>RFC: <xsl:value-of select="rfc"/>   CURP: <xsl:value-of select="curp"/>   Domicilio fiscal: <xsl:value-of select="domicilioFiscal"/>   Núm. de registro tributario: <xsl:value-of select="numRegIdTrib"/></fo:block>
						</fo:block>
					</xsl:for-each>
					<xsl:for-each select="cfdisRelacionados">
						<fo:block space-before="2mm">CFDI relacionado (<xsl:value-of select="tipoRelacion"/>): <xsl:value-of select="uuid"/></fo:block>
					</xsl:for-each>
					<xsl:apply-templates select="comprobante"/>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

	<xsl:template match="comprobante">
		<fo:block space-before="3mm">Versión: <xsl:value-of select="version"/>   Folio: <xsl:value-of select="folio"/>   Fecha de expedición: <xsl:value-of select="fechaExpedicion"/>   Lugar de expedición: <xsl:value-of select="lugarExpedicion"/></fo:block>
		<fo:block>Folio fiscal: <xsl:value-of select="uuid"/></fo:block>
		<fo:block>Retención: <xsl:value-of select="claveRetencion"/>   <xsl:value-of select="descripcionRetencion"/></fo:block>
		<fo:block>Periodo: <xsl:value-of select="concat(mesInicial, ' a ', mesFinal, ' de ', ejercicio)"/></fo:block>
		<fo:block space-before="2mm">Total de la operación: <xsl:value-of select="totalOperacion"/>   Gravado: <xsl:value-of select="totalGravado"/>   Exento: <xsl:value-of select="totalExento"/>   Retenido: <xsl:value-of select="totalRetenido"/></fo:block>
		<xsl:if test="utilidadBimestral">
			<fo:block>Utilidad bimestral: <xsl:value-of select="utilidadBimestral"/>   ISR correspondiente: <xsl:value-of select="isrCorrespondiente"/></fo:block>
		</xsl:if>
		<xsl:for-each select="impuestos/impuesto">
			<fo:block>Impuesto retenido: <xsl:value-of select="impuesto[1]"/>   Base: <xsl:value-of select="base"/>   Monto: <xsl:value-of select="monto"/>   <xsl:value-of select="tipoPago"/></fo:block>
		</xsl:for-each>
		<xsl:for-each select="dividendos">
			<fo:block space-before="2mm" font-weight="bold">Dividendos o utilidades distribuidos</fo:block>
			<fo:block>Tipo: <xsl:value-of select="tipo"/>   Tipo de sociedad: <xsl:value-of select="tipoSociedad"/>   Remanente: <xsl:value-of select="remanente"/></fo:block>
			<fo:block>ISR acreditable retenido en México: <xsl:value-of select="montoIsrAcreditableRetenidoMexico"/>   en el extranjero: <xsl:value-of select="montoIsrAcreditableRetenidoExtranjero"/>   Nacional: <xsl:value-of select="montoIsrAcreditableNacional"/></fo:block>
		</xsl:for-each>
		<fo:block space-before="4mm" font-size="6.5pt">
			<fo:block>Certificado del emisor: <xsl:value-of select="noCertificado"/>   Certificado del SAT: <xsl:value-of select="noCertificadoSat"/>   Fecha de certificación: <xsl:value-of select="fechaTimbrado"/></fo:block>
			<fo:block font-weight="bold" space-before="1mm">Sello digital del emisor</fo:block>
			<fo:block><xsl:call-template name="partir"><xsl:with-param name="texto" select="selloCfd"/></xsl:call-template></fo:block>
			<fo:block font-weight="bold" space-before="1mm">Sello digital del SAT</fo:block>
			<fo:block><xsl:call-template name="partir"><xsl:with-param name="texto" select="selloSat"/></xsl:call-template></fo:block>
			<fo:block font-weight="bold" space-before="1mm">Cadena original del complemento de certificación digital del SAT</fo:block>
			<fo:block><xsl:call-template name="partir"><xsl:with-param name="texto" select="tfdCadenaOriginal"/></xsl:call-template></fo:block>
		</fo:block>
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
