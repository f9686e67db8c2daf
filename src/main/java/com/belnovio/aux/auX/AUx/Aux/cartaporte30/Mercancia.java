/*
 * Represents one goods entry and converts it to and from a cartaporte30:Mercancia element. Nearly
 * all of its data are flat String attributes. writeXml emits them in a fixed sequence, the
 * required ones through writeRequiredAttr and the rest through writeOptionalAttr, then appends the
 * nested DocumentacionAduanera, IdentificationGuide, TransportQuantity and GoodsDetail objects,
 * each writing its own element. parse reads the same attributes, then builds the nested members
 * only for names that actually occur below the element. The four nested members are null unless
 * set or found, and both directions treat null as absent.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte30;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Mercancia extends XmlNode {

    /**
     * Five attributes are read and written as required: BienesTransp, Descripcion, Cantidad,
     * ClaveUnidad and PesoEnKg; every other scalar goes through the optional helpers.
     */
    String bienesTransp; // required string
    String claveStcc; // optional string
    String descripcion; // required string
    /**
     * Cantidad is stored as text, as are PesoEnKg and ValorMercancia, so this class does no
     * numeric parsing or formatting and passes the value on as the helpers return it.
     */
    String cantidad; // required
    String claveUnidad; // required string
    String unidad; // optional string
    String dimensiones; // optional string
    /**
     * MaterialPeligroso and CveMaterialPeligroso are handled independently; no code here requires
     * the key when the flag is set, or the reverse.
     */
    String materialPeligroso; // optional string
    String cveMaterialPeligroso; // optional string
    String embalaje; // optional string
    String descripEmbalaje; // optional string
    String sectorCofepris; // optional string
    String nombreIngredienteActivo; // optional string
    String nomQuimico; // optional string
    String denominacionGenericaProd; // optional string
    String denominacionDistintivaProd; // optional string
    String fabricante; // optional string
    /**
     * Kept as text with no date parsing or checking in this class.
     */
    String fechaCaducidad; // optional string
    String loteMedicamento; // optional string
    String formaFarmaceutica; // optional string
    String condicionesEspTransp; // optional string
    String registroSanitarioFolioAutorizacion; // optional string
    String permisoImportacion; // optional string
    String folioImpoVucem; // optional string
    String numCas; // optional string
    String razonSocialEmpImp; // optional string
    String numRegSanPlagCofepris; // optional string
    String datosFabricante; // optional string
    String datosFormulador; // optional string
    String datosMaquilador; // optional string
    String usoAutorizado; // optional string
    /**
     * Required in both directions, although it sits among optional fields in the declaration
     * order.
     */
    String pesoEnKg; // required
    /**
     * valorMercancia and moneda are separate optional strings; nothing here ties one to the other.
     */
    String valorMercancia; // optional
    String moneda; // optional string
    String fraccionArancelaria; // optional string
    String uuidComercioExt; // optional string
    String tipoMateria; // optional string
    String descripcionMateria; // optional string

    /**
     * Null by default; parse assigns a list only when at least one DocumentacionAduanera element
     * is found, and writeXml skips a null list, so a null and an empty list both produce no child
     * elements.
     */
    List<DocumentacionAduanera> documentacionesAduaneras;
    /**
     * Same null-until-found rule, filled from GuiasIdentificacion elements.
     */
    List<IdentificationGuide> guiasIdentificacion;
    /**
     * Filled from CantidadTransporta elements under the same rule.
     */
    List<TransportQuantity> cantidadesTransportadas;
    /**
     * Single optional child; only the first DetalleMercancia descendant is parsed into it.
     */
    GoodsDetail detalleMercancia;

    /**
     * Accessors are plain field reads and writes with no validation here, so any value, including
     * null for a required attribute, can be stored.
     */
    public String getBienesTransp() { return bienesTransp; }
    public void setBienesTransp(String bienesTransp) { this.bienesTransp = bienesTransp; }

    public String getClaveStcc() { return claveStcc; }
    public void setClaveStcc(String claveStcc) { this.claveStcc = claveStcc; }

    public String getDescripcion() { return descripcion; }
    public void setDescripcion(String descripcion) { this.descripcion = descripcion; }

    public String getCantidad() { return cantidad; }
    public void setCantidad(String cantidad) { this.cantidad = cantidad; }

    public String getClaveUnidad() { return claveUnidad; }
    public void setClaveUnidad(String claveUnidad) { this.claveUnidad = claveUnidad; }

    public String getUnidad() { return unidad; }
    public void setUnidad(String unidad) { this.unidad = unidad; }

    public String getDimensiones() { return dimensiones; }
    public void setDimensiones(String dimensiones) { this.dimensiones = dimensiones; }

    public String getMaterialPeligroso() { return materialPeligroso; }
    public void setMaterialPeligroso(String materialPeligroso) { this.materialPeligroso = materialPeligroso; }

    public String getCveMaterialPeligroso() { return cveMaterialPeligroso; }
    public void setCveMaterialPeligroso(String cveMaterialPeligroso) { this.cveMaterialPeligroso = cveMaterialPeligroso; }

    public String getEmbalaje() { return embalaje; }
    public void setEmbalaje(String embalaje) { this.embalaje = embalaje; }

    public String getDescripEmbalaje() { return descripEmbalaje; }
    public void setDescripEmbalaje(String descripEmbalaje) { this.descripEmbalaje = descripEmbalaje; }

    public String getSectorCofepris() { return sectorCofepris; }
    public void setSectorCofepris(String sectorCofepris) { this.sectorCofepris = sectorCofepris; }

    public String getNombreIngredienteActivo() { return nombreIngredienteActivo; }
    public void setNombreIngredienteActivo(String nombreIngredienteActivo) { this.nombreIngredienteActivo = nombreIngredienteActivo; }

    public String getNomQuimico() { return nomQuimico; }
    public void setNomQuimico(String nomQuimico) { this.nomQuimico = nomQuimico; }

    public String getDenominacionGenericaProd() { return denominacionGenericaProd; }
    public void setDenominacionGenericaProd(String denominacionGenericaProd) { this.denominacionGenericaProd = denominacionGenericaProd; }

    public String getDenominacionDistintivaProd() { return denominacionDistintivaProd; }
    public void setDenominacionDistintivaProd(String denominacionDistintivaProd) { this.denominacionDistintivaProd = denominacionDistintivaProd; }

    public String getFabricante() { return fabricante; }
    public void setFabricante(String fabricante) { this.fabricante = fabricante; }

    public String getFechaCaducidad() { return fechaCaducidad; }
    public void setFechaCaducidad(String fechaCaducidad) { this.fechaCaducidad = fechaCaducidad; }

    public String getLoteMedicamento() { return loteMedicamento; }
    public void setLoteMedicamento(String loteMedicamento) { this.loteMedicamento = loteMedicamento; }

    public String getFormaFarmaceutica() { return formaFarmaceutica; }
    public void setFormaFarmaceutica(String formaFarmaceutica) { this.formaFarmaceutica = formaFarmaceutica; }

    public String getCondicionesEspTransp() { return condicionesEspTransp; }
    public void setCondicionesEspTransp(String condicionesEspTransp) { this.condicionesEspTransp = condicionesEspTransp; }

    public String getRegistroSanitarioFolioAutorizacion() { return registroSanitarioFolioAutorizacion; }
    public void setRegistroSanitarioFolioAutorizacion(String registroSanitarioFolioAutorizacion) { this.registroSanitarioFolioAutorizacion = registroSanitarioFolioAutorizacion; }

    public String getPermisoImportacion() { return permisoImportacion; }
    public void setPermisoImportacion(String permisoImportacion) { this.permisoImportacion = permisoImportacion; }

    public String getFolioImpoVucem() { return folioImpoVucem; }
    public void setFolioImpoVucem(String folioImpoVucem) { this.folioImpoVucem = folioImpoVucem; }

    public String getNumCas() { return numCas; }
    public void setNumCas(String numCas) { this.numCas = numCas; }

    public String getRazonSocialEmpImp() { return razonSocialEmpImp; }
    public void setRazonSocialEmpImp(String razonSocialEmpImp) { this.razonSocialEmpImp = razonSocialEmpImp; }

    public String getNumRegSanPlagCofepris() { return numRegSanPlagCofepris; }
    public void setNumRegSanPlagCofepris(String numRegSanPlagCofepris) { this.numRegSanPlagCofepris = numRegSanPlagCofepris; }

    public String getDatosFabricante() { return datosFabricante; }
    public void setDatosFabricante(String datosFabricante) { this.datosFabricante = datosFabricante; }

    public String getDatosFormulador() { return datosFormulador; }
    public void setDatosFormulador(String datosFormulador) { this.datosFormulador = datosFormulador; }

    public String getDatosMaquilador() { return datosMaquilador; }
    public void setDatosMaquilador(String datosMaquilador) { this.datosMaquilador = datosMaquilador; }

    public String getUsoAutorizado() { return usoAutorizado; }
    public void setUsoAutorizado(String usoAutorizado) { this.usoAutorizado = usoAutorizado; }

    public String getPesoEnKg() { return pesoEnKg; }
    public void setPesoEnKg(String pesoEnKg) { this.pesoEnKg = pesoEnKg; }

    public String getValorMercancia() { return valorMercancia; }
    public void setValorMercancia(String valorMercancia) { this.valorMercancia = valorMercancia; }

    public String getMoneda() { return moneda; }
    public void setMoneda(String moneda) { this.moneda = moneda; }

    public String getFraccionArancelaria() { return fraccionArancelaria; }
    public void setFraccionArancelaria(String fraccionArancelaria) { this.fraccionArancelaria = fraccionArancelaria; }

    public String getUuidComercioExt() { return uuidComercioExt; }
    public void setUuidComercioExt(String uuidComercioExt) { this.uuidComercioExt = uuidComercioExt; }

    public String getTipoMateria() { return tipoMateria; }
    public void setTipoMateria(String tipoMateria) { this.tipoMateria = tipoMateria; }

    public String getDescripcionMateria() { return descripcionMateria; }
    public void setDescripcionMateria(String descripcionMateria) { this.descripcionMateria = descripcionMateria; }

    /**
     * Returns the stored list itself, so callers that add to it change what writeXml later emits.
     */
    public List<DocumentacionAduanera> getDocumentacionesAduaneras() { return documentacionesAduaneras; }
    public void setDocumentacionesAduaneras(List<DocumentacionAduanera> documentacionesAduaneras) { this.documentacionesAduaneras = documentacionesAduaneras; }

    public List<IdentificationGuide> getGuiasIdentificacion() { return guiasIdentificacion; }
    public void setGuiasIdentificacion(List<IdentificationGuide> guiasIdentificacion) { this.guiasIdentificacion = guiasIdentificacion; }

    public List<TransportQuantity> getCantidadesTransportadas() { return cantidadesTransportadas; }
    public void setCantidadesTransportadas(List<TransportQuantity> cantidadesTransportadas) { this.cantidadesTransportadas = cantidadesTransportadas; }

    public GoodsDetail getDetalleMercancia() { return detalleMercancia; }
    public void setDetalleMercancia(GoodsDetail detalleMercancia) { this.detalleMercancia = detalleMercancia; }

    /**
     * Builds the whole element on each call, so calling it twice with the same parent appends two
     * Mercancia elements.
     */
    @Override
    public void writeXml(Element parent) {
        // The check comes before appendElement, so a missing parent fails with a named message
        // rather than a NullPointerException from the method call on null.
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para MercanciaCartaPorte30");
        // As elsewhere in the package, the literal prefix must match the cartaporte30| selectors
        // used by parse for written output to be readable again.
        Element mercancia = parent.appendElement("cartaporte30:Mercancia");
        // Attributes are emitted in exactly this call order, with required ones interleaved among
        // optional ones; PesoEnKg, for instance, comes after UsoAutorizado.
        writeRequiredAttr(mercancia, "BienesTransp", getBienesTransp());
        // Attribute names keep their own capitalisation, such as ClaveSTCC for claveStcc, and
        // parse must use the identical spelling.
        writeOptionalAttr(mercancia, "ClaveSTCC", getClaveStcc());
        writeRequiredAttr(mercancia, "Descripcion", getDescripcion());
        writeRequiredAttr(mercancia, "Cantidad", getCantidad());
        writeRequiredAttr(mercancia, "ClaveUnidad", getClaveUnidad());
        writeOptionalAttr(mercancia, "Unidad", getUnidad());
        writeOptionalAttr(mercancia, "Dimensiones", getDimensiones());
        writeOptionalAttr(mercancia, "MaterialPeligroso", getMaterialPeligroso());
        writeOptionalAttr(mercancia, "CveMaterialPeligroso", getCveMaterialPeligroso());
        writeOptionalAttr(mercancia, "Embalaje", getEmbalaje());
        writeOptionalAttr(mercancia, "DescripEmbalaje", getDescripEmbalaje());
        writeOptionalAttr(mercancia, "SectorCOFEPRIS", getSectorCofepris());
        writeOptionalAttr(mercancia, "NombreIngredienteActivo", getNombreIngredienteActivo());
        writeOptionalAttr(mercancia, "NomQuimico", getNomQuimico());
        writeOptionalAttr(mercancia, "DenominacionGenericaProd", getDenominacionGenericaProd());
        writeOptionalAttr(mercancia, "DenominacionDistintivaProd", getDenominacionDistintivaProd());
        writeOptionalAttr(mercancia, "Fabricante", getFabricante());
        writeOptionalAttr(mercancia, "FechaCaducidad", getFechaCaducidad());
        writeOptionalAttr(mercancia, "LoteMedicamento", getLoteMedicamento());
        writeOptionalAttr(mercancia, "FormaFarmaceutica", getFormaFarmaceutica());
        writeOptionalAttr(mercancia, "CondicionesEspTransp", getCondicionesEspTransp());
        writeOptionalAttr(mercancia, "RegistroSanitarioFolioAutorizacion", getRegistroSanitarioFolioAutorizacion());
        writeOptionalAttr(mercancia, "PermisoImportacion", getPermisoImportacion());
        writeOptionalAttr(mercancia, "FolioImpoVUCEM", getFolioImpoVucem());
        writeOptionalAttr(mercancia, "NumCAS", getNumCas());
        writeOptionalAttr(mercancia, "RazonSocialEmpImp", getRazonSocialEmpImp());
        writeOptionalAttr(mercancia, "NumRegSanPlagCOFEPRIS", getNumRegSanPlagCofepris());
        writeOptionalAttr(mercancia, "DatosFabricante", getDatosFabricante());
        writeOptionalAttr(mercancia, "DatosFormulador", getDatosFormulador());
        writeOptionalAttr(mercancia, "DatosMaquilador", getDatosMaquilador());
        writeOptionalAttr(mercancia, "UsoAutorizado", getUsoAutorizado());
        writeRequiredAttr(mercancia, "PesoEnKg", getPesoEnKg());
        writeOptionalAttr(mercancia, "ValorMercancia", getValorMercancia());
        writeOptionalAttr(mercancia, "Moneda", getMoneda());
        writeOptionalAttr(mercancia, "FraccionArancelaria", getFraccionArancelaria());
        writeOptionalAttr(mercancia, "UUIDComercioExt", getUuidComercioExt());
        writeOptionalAttr(mercancia, "TipoMateria", getTipoMateria());
        writeOptionalAttr(mercancia, "DescripcionMateria", getDescripcionMateria());

        // Nested children follow all attributes in a fixed group order: every
        // DocumentacionAduanera item, then every IdentificationGuide, then every
        // TransportQuantity, then at most one GoodsDetail.
        if (getDocumentacionesAduaneras() != null) {
            // forEach keeps list order, so an item's index in the list is its position among its
            // siblings of the same group in the output.
            getDocumentacionesAduaneras().forEach(item -> item.writeXml(mercancia));
        }
        if (getGuiasIdentificacion() != null) {
            getGuiasIdentificacion().forEach(item -> item.writeXml(mercancia));
        }
        if (getCantidadesTransportadas() != null) {
            getCantidadesTransportadas().forEach(item -> item.writeXml(mercancia));
        }
        // GoodsDetail is optional and single; when it is null nothing is appended.
        if (getDetalleMercancia() != null) {
            getDetalleMercancia().writeXml(mercancia);
        }
    }

    /**
     * Fills this instance in place and returns it. Scalar fields are overwritten on every call,
     * but a nested member is replaced only when matching elements exist, so reparsing into a used
     * instance can keep lists or a detail from the earlier parse.
     */
    public Mercancia parse(Element mercancia) {
        // The read order mirrors the write order one for one; a new attribute needs a field, an
        // accessor pair and a matching line in both methods.
        setBienesTransp(readRequiredAttr(mercancia, "BienesTransp"));
        setClaveStcc(readOptionalAttr(mercancia, "ClaveSTCC"));
        setDescripcion(readRequiredAttr(mercancia, "Descripcion"));
        setCantidad(readRequiredAttr(mercancia, "Cantidad"));
        setClaveUnidad(readRequiredAttr(mercancia, "ClaveUnidad"));
        setUnidad(readOptionalAttr(mercancia, "Unidad"));
        setDimensiones(readOptionalAttr(mercancia, "Dimensiones"));
        setMaterialPeligroso(readOptionalAttr(mercancia, "MaterialPeligroso"));
        setCveMaterialPeligroso(readOptionalAttr(mercancia, "CveMaterialPeligroso"));
        setEmbalaje(readOptionalAttr(mercancia, "Embalaje"));
        setDescripEmbalaje(readOptionalAttr(mercancia, "DescripEmbalaje"));
        setSectorCofepris(readOptionalAttr(mercancia, "SectorCOFEPRIS"));
        setNombreIngredienteActivo(readOptionalAttr(mercancia, "NombreIngredienteActivo"));
        setNomQuimico(readOptionalAttr(mercancia, "NomQuimico"));
        setDenominacionGenericaProd(readOptionalAttr(mercancia, "DenominacionGenericaProd"));
        setDenominacionDistintivaProd(readOptionalAttr(mercancia, "DenominacionDistintivaProd"));
        setFabricante(readOptionalAttr(mercancia, "Fabricante"));
        setFechaCaducidad(readOptionalAttr(mercancia, "FechaCaducidad"));
        setLoteMedicamento(readOptionalAttr(mercancia, "LoteMedicamento"));
        setFormaFarmaceutica(readOptionalAttr(mercancia, "FormaFarmaceutica"));
        setCondicionesEspTransp(readOptionalAttr(mercancia, "CondicionesEspTransp"));
        setRegistroSanitarioFolioAutorizacion(readOptionalAttr(mercancia, "RegistroSanitarioFolioAutorizacion"));
        setPermisoImportacion(readOptionalAttr(mercancia, "PermisoImportacion"));
        setFolioImpoVucem(readOptionalAttr(mercancia, "FolioImpoVUCEM"));
        setNumCas(readOptionalAttr(mercancia, "NumCAS"));
        setRazonSocialEmpImp(readOptionalAttr(mercancia, "RazonSocialEmpImp"));
        setNumRegSanPlagCofepris(readOptionalAttr(mercancia, "NumRegSanPlagCOFEPRIS"));
        setDatosFabricante(readOptionalAttr(mercancia, "DatosFabricante"));
        setDatosFormulador(readOptionalAttr(mercancia, "DatosFormulador"));
        setDatosMaquilador(readOptionalAttr(mercancia, "DatosMaquilador"));
        setUsoAutorizado(readOptionalAttr(mercancia, "UsoAutorizado"));
        setPesoEnKg(readRequiredAttr(mercancia, "PesoEnKg"));
        setValorMercancia(readOptionalAttr(mercancia, "ValorMercancia"));
        setMoneda(readOptionalAttr(mercancia, "Moneda"));
        setFraccionArancelaria(readOptionalAttr(mercancia, "FraccionArancelaria"));
        setUuidComercioExt(readOptionalAttr(mercancia, "UUIDComercioExt"));
        setTipoMateria(readOptionalAttr(mercancia, "TipoMateria"));
        setDescripcionMateria(readOptionalAttr(mercancia, "DescripcionMateria"));

        // select scans every descendant of this Mercancia, not only direct children, and returns
        // matches in document order, so the list keeps the input order; an element nested deeper
        // would also be picked up.
        Elements docs = mercancia.select("cartaporte30|DocumentacionAduanera");
        // Creating the list only when the count is positive keeps the field null for an entry
        // without such elements, matching the null check in writeXml; with three matches the loop
        // adds three parsed objects in input order.
        if (docs.size() > 0) {
            setDocumentacionesAduaneras(new ArrayList<>());
            for (Element doc : docs) {
                getDocumentacionesAduaneras().add(new DocumentacionAduanera().parse(doc));
            }
        }

        // The same pattern applies here: the field stays untouched when no GuiasIdentificacion
        // element is present.
        Elements guias = mercancia.select("cartaporte30|GuiasIdentificacion");
        if (guias.size() > 0) {
            setGuiasIdentificacion(new ArrayList<>());
            for (Element guia : guias) {
                getGuiasIdentificacion().add(new IdentificationGuide().parse(guia));
            }
        }

        // Each CantidadTransporta match becomes one TransportQuantity, under the same
        // create-only-when-found rule.
        Elements cantidades = mercancia.select("cartaporte30|CantidadTransporta");
        if (cantidades.size() > 0) {
            setCantidadesTransportadas(new ArrayList<>());
            for (Element cantidad : cantidades) {
                getCantidadesTransportadas().add(new TransportQuantity().parse(cantidad));
            }
        }

        // selectFirst gives the first match in document order or null, so at most one GoodsDetail
        // is built and later duplicates are ignored.
        Element detalle = mercancia.selectFirst("cartaporte30|DetalleMercancia");
        if (detalle != null) {
            setDetalleMercancia(new GoodsDetail().parse(detalle));
        }

        // Returning this allows the one-line construct-and-fill form new
        // Mercancia().parse(element) used throughout the package.
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        // Delegates to parse; the returned XmlReadable is this same object.
        return this.parse(element);
    }
}
