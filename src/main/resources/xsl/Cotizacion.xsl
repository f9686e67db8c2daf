<?xml version="1.0" encoding="UTF-8"?>
<!--
	Default PDF template of a quotation ("Def_Cotización", category "Cotizacion"): XSL-FO over the
	data that facade/reports/QuoteReport hands to FopReportService, the elements CfdiXmlBuilder
	writes for a quotation under one root (the first rfc is the company's, the second the client's).
	The program keeps the template text in its settings (key "__136__|Def_Cotización").
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:fo="http://www.w3.org/1999/XSL/Format">

	<xsl:output method="xml" encoding="UTF-8" indent="no"/>

	<xsl:template match="/*">
		<fo:root font-family="Helvetica" font-size="9pt">
			<fo:layout-master-set>
				<fo:simple-page-master master-name="carta" page-width="21.59cm" page-height="27.94cm" margin="1.5cm">
					<fo:region-body margin-bottom="1cm"/>
					<fo:region-after extent="0.8cm"/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="carta">
				<fo:static-content flow-name="xsl-region-after">
					<fo:block text-align="center" font-size="7pt">Página <fo:page-number/></fo:block>
				</fo:static-content>
				<fo:flow flow-name="xsl-region-body">
					<fo:table width="100%" table-layout="fixed">
						<fo:table-column column-width="4cm"/>
						<fo:table-column column-width="proportional-column-width(1)"/>
						<fo:table-column column-width="5cm"/>
						<fo:table-body>
							<fo:table-row>
								<fo:table-cell>
									<fo:block><fo:external-graphic src="{logo}" width="3.5cm" height="2.5cm" content-width="scale-down-to-fit" content-height="scale-down-to-fit"/></fo:block>
								</fo:table-cell>
								<fo:table-cell>
									<fo:block font-size="12pt" font-weight="bold"><xsl:value-of select="nombre"/></fo:block>
									<fo:block><xsl:value-of select="actividad"/></fo:block>
									<fo:block>RFC: <xsl:value-of select="rfc[1]"/></fo:block>
									<fo:block><xsl:value-of select="concat(calle, ' ', exterior, ' ', interior, ' ', colonia)"/></fo:block>
									<fo:block><xsl:value-of select="concat(municipio, ' ', estado, ' ', pais, ' C.P. ', codigoPostal)"/></fo:block>
									<fo:block><xsl:value-of select="concat(telefono, ' ', email, ' ', paginaweb)"/></fo:block>
								</fo:table-cell>
								<fo:table-cell>
									<fo:block font-size="12pt" font-weight="bold" text-align="right">Cotización <xsl:value-of select="concat(serie, ' ', folio)"/></fo:block>
									<fo:block text-align="right">Fecha: <xsl:value-of select="concat(fechaDia, ' de ', fechaMesString, ' de ', fechaAnio)"/></fo:block>
									<fo:block text-align="right">Vigencia: <xsl:value-of select="concat(vigenciaDia, ' de ', vigenciaMesString, ' de ', vigenciaAnio)"/></fo:block>
								</fo:table-cell>
							</fo:table-row>
						</fo:table-body>
					</fo:table>

					<fo:block space-before="4mm" padding="1mm" border="0.5pt solid black">
						<fo:block font-weight="bold">Cliente: <xsl:value-of select="cliente"/></fo:block>
						<fo:block>RFC: <xsl:value-of select="rfc[2]"/>   Atención: <xsl:value-of select="contacto"/>   <xsl:value-of select="correo"/></fo:block>
						<fo:block>Motivo: <xsl:value-of select="motivo"/></fo:block>
					</fo:block>

					<fo:table width="100%" table-layout="fixed" space-before="4mm" border-bottom="0.5pt solid black">
						<fo:table-column column-width="1.8cm"/>
						<fo:table-column column-width="2cm"/>
						<fo:table-column column-width="proportional-column-width(1)"/>
						<fo:table-column column-width="2.4cm"/>
						<fo:table-column column-width="2.4cm"/>
						<fo:table-header font-weight="bold" border-bottom="0.5pt solid black">
							<fo:table-row>
								<fo:table-cell><fo:block>Cantidad</fo:block></fo:table-cell>
								<fo:table-cell><fo:block>Unidad</fo:block></fo:table-cell>
								<fo:table-cell><fo:block>Descripción</fo:block></fo:table-cell>
								<fo:table-cell><fo:block text-align="right">Precio</fo:block></fo:table-cell>
								<fo:table-cell><fo:block text-align="right">Importe</fo:block></fo:table-cell>
							</fo:table-row>
						</fo:table-header>
						<fo:table-body>
							<xsl:for-each select="partidas/partida">
								<fo:table-row>
									<fo:table-cell><fo:block><xsl:value-of select="cantidad"/></fo:block></fo:table-cell>
									<fo:table-cell><fo:block><xsl:value-of select="unidad"/></fo:block></fo:table-cell>
									<fo:table-cell>
										<fo:block><xsl:value-of select="concat(codigo, ' ', descripcion)"/></fo:block>
										<xsl:if test="string(comentarios)"><fo:block font-size="7pt"><xsl:value-of select="comentarios"/></fo:block></xsl:if>
									</fo:table-cell>
									<fo:table-cell><fo:block text-align="right"><xsl:value-of select="precio"/></fo:block></fo:table-cell>
									<fo:table-cell><fo:block text-align="right"><xsl:value-of select="importe"/></fo:block></fo:table-cell>
								</fo:table-row>
							</xsl:for-each>
						</fo:table-body>
					</fo:table>

					<fo:block space-before="2mm" text-align="right">Subtotal: <xsl:value-of select="subtotal"/></fo:block>
					<fo:block text-align="right">Descuento: <xsl:value-of select="descuento"/></fo:block>
					<fo:block text-align="right">Impuestos: <xsl:value-of select="impuestos"/></fo:block>
					<fo:block text-align="right" font-weight="bold">Total: <xsl:value-of select="concat(total, ' ', moneda)"/></fo:block>
					<fo:block text-align="right"><xsl:value-of select="totalLetra"/></fo:block>

					<xsl:if test="incluye/item">
						<fo:block space-before="3mm" font-weight="bold">Incluye</fo:block>
						<xsl:for-each select="incluye/item">
							<fo:block>- <xsl:value-of select="nombre"/></fo:block>
						</xsl:for-each>
					</xsl:if>
					<xsl:if test="string(comentarios)">
						<fo:block space-before="3mm">Comentarios: <xsl:value-of select="comentarios"/></fo:block>
					</xsl:if>

					<fo:block space-before="8mm" text-align="center">
						<xsl:if test="firma">
							<fo:block><fo:external-graphic src="{firma}" width="4cm" height="2cm" content-width="scale-down-to-fit" content-height="scale-down-to-fit"/></fo:block>
						</xsl:if>
						<fo:block><xsl:value-of select="cotizador"/></fo:block>
						<fo:block><xsl:value-of select="concat(cotizador_correo, ' ', cotizador_telefono)"/></fo:block>
					</fo:block>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

</xsl:stylesheet>
