/*
 * Represents one goods entry and converts it to and from a cartaporte31:Mercancia element. Every
 * attribute is kept as an uninterpreted String with a plain getter and setter. writeXml emits them
 * in a fixed order, then appends children for customs documents, identification guides,
 * transported quantities and the goods detail, each delegated to its own class. parse reads the
 * same attributes back and rebuilds those children from namespaced selectors. The three child
 * lists and the detail object stay null until parse finds matching elements or a setter assigns
 * them, and writeXml skips any that are null.
 */
package com.belnovio.aux.cartaporte31;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

/**
 * Información de la mercancía.
 */
public class Mercancia extends XmlNode {

    /** Atributo BienesTransp */
    String bienesTransp;

    /** Atributo ClaveSTCC */
    String claveStcc;

    /** Atributo Descripcion */
    String descripcion;

    /** Atributo Cantidad */
    String cantidad;

    /** Atributo ClaveUnidad */
    String claveUnidad;

    /** Atributo Unidad */
    String unidad;

    /** Atributo Dimensiones */
    String dimensiones;

    /** Atributo MaterialPeligroso */
    String materialPeligroso;

    /** Atributo CveMaterialPeligroso */
    String cveMaterialPeligroso;

    /** Atributo Embalaje */
    String embalaje;

    /** Atributo DescripEmbalaje */
    String descripEmbalaje;

    /** Atributo SectorCOFEPRIS */
    String sectorCofepris;

    /** Atributo NombreIngredienteActivo */
    String nombreIngredienteActivo;

    /** Atributo NomQuimico */
    String nomQuimico;

    /** Atributo DenominacionGenericaProd */
    String denominacionGenericaProd;

    /** Atributo DenominacionDistintivaProd */
    String denominacionDistintivaProd;

    /** Atributo Fabricante */
    String fabricante;

    /** Atributo FechaCaducidad */
    String fechaCaducidad;

    /** Atributo LoteMedicamento */
    String loteMedicamento;

    /** Atributo FormaFarmaceutica */
    String formaFarmaceutica;

    /** Atributo CondicionesEspTransp */
    String condicionesEspTransp;

    /** Atributo RegistroSanitarioFolioAutorizacion */
    String registroSanitarioFolioAutorizacion;

    /** Atributo PermisoImportacion */
    String permisoImportacion;

    /** Atributo FolioImpoVUCEM */
    String folioImpoVucem;

    /** Atributo NumCAS */
    String numCas;

    /** Atributo RazonSocialEmpImp */
    String razonSocialEmpImp;

    /** Atributo NumRegSanPlagCOFEPRIS */
    String numRegSanPlagCofepris;

    /** Atributo DatosFabricante */
    String datosFabricante;

    /** Atributo DatosFormulador */
    String datosFormulador;

    /** Atributo DatosMaquilador */
    String datosMaquilador;

    /** Atributo UsoAutorizado */
    String usoAutorizado;

    /** Atributo PesoEnKg */
    String pesoEnKg;

    /** Atributo ValorMercancia */
    String valorMercancia;

    /** Atributo Moneda */
    String moneda;

    /** Atributo FraccionArancelaria */
    String fraccionArancelaria;

    /** Atributo UUIDComercioExt */
    String uuidComercioExt;

    /** Atributo TipoMateria */
    String tipoMateria;

    /** Atributo DescripcionMateria */
    String descripcionMateria;

    /** Lista de documentación aduanera */
    List<DocumentacionAduanera> documentacionAduanera;

    /** Lista de guías de identificación */
    List<GuiasIdentificacion> guiasIdentificacion;

    /** Lista de cantidades de transporte */
    List<CantidadTransporta> cantidadesTransporta;

    /** Detalle de mercancía */
    DetalleMercancia detalleMercancia;

    /**
     * BienesTransp is one of five attributes, with Descripcion, Cantidad, ClaveUnidad and
     * PesoEnKg, that both writeXml and parse pass through the required-attribute helpers; the
     * other 33 use the optional ones.
     */
    public String getBienesTransp() {
        return bienesTransp;
    }

    public void setBienesTransp(String valor) {
        this.bienesTransp = valor;
    }

    /**
     * claveStcc maps to the attribute ClaveSTCC; several fields use camel case for upper-case
     * attribute names (numCas for NumCAS, folioImpoVucem for FolioImpoVUCEM, uuidComercioExt for
     * UUIDComercioExt), so attribute lookups must use the spelling in writeXml and parse.
     */
    public String getClaveStcc() {
        return claveStcc;
    }

    public void setClaveStcc(String valor) {
        this.claveStcc = valor;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String valor) {
        this.descripcion = valor;
    }

    /**
     * Cantidad is stored as text, so a value such as 10.500 is written back with exactly those
     * characters; no numeric parsing or rounding happens in this class.
     */
    public String getCantidad() {
        return cantidad;
    }

    public void setCantidad(String valor) {
        this.cantidad = valor;
    }

    /**
     * ClaveUnidad is required while Unidad is optional; the two fields are independent and nothing
     * here derives one from the other.
     */
    public String getClaveUnidad() {
        return claveUnidad;
    }

    public void setClaveUnidad(String valor) {
        this.claveUnidad = valor;
    }

    public String getUnidad() {
        return unidad;
    }

    public void setUnidad(String valor) {
        this.unidad = valor;
    }

    /**
     * Dimensiones is one opaque string; no splitting or parsing happens in this class.
     */
    public String getDimensiones() {
        return dimensiones;
    }

    public void setDimensiones(String valor) {
        this.dimensiones = valor;
    }

    /**
     * This class does not tie MaterialPeligroso to CveMaterialPeligroso; each is read and written
     * on its own, exactly as supplied.
     */
    public String getMaterialPeligroso() {
        return materialPeligroso;
    }

    public void setMaterialPeligroso(String valor) {
        this.materialPeligroso = valor;
    }

    public String getCveMaterialPeligroso() {
        return cveMaterialPeligroso;
    }

    public void setCveMaterialPeligroso(String valor) {
        this.cveMaterialPeligroso = valor;
    }

    /**
     * Embalaje and DescripEmbalaje are optional and independent, so either can be written without
     * the other.
     */
    public String getEmbalaje() {
        return embalaje;
    }

    public void setEmbalaje(String valor) {
        this.embalaje = valor;
    }

    public String getDescripEmbalaje() {
        return descripEmbalaje;
    }

    public void setDescripEmbalaje(String valor) {
        this.descripEmbalaje = valor;
    }

    /**
     * The fields from SectorCOFEPRIS through UsoAutorizado are all optional and are copied
     * straight between element attribute and field.
     */
    public String getSectorCofepris() {
        return sectorCofepris;
    }

    public void setSectorCofepris(String valor) {
        this.sectorCofepris = valor;
    }

    public String getNombreIngredienteActivo() {
        return nombreIngredienteActivo;
    }

    public void setNombreIngredienteActivo(String valor) {
        this.nombreIngredienteActivo = valor;
    }

    public String getNomQuimico() {
        return nomQuimico;
    }

    public void setNomQuimico(String valor) {
        this.nomQuimico = valor;
    }

    public String getDenominacionGenericaProd() {
        return denominacionGenericaProd;
    }

    public void setDenominacionGenericaProd(String valor) {
        this.denominacionGenericaProd = valor;
    }

    public String getDenominacionDistintivaProd() {
        return denominacionDistintivaProd;
    }

    public void setDenominacionDistintivaProd(String valor) {
        this.denominacionDistintivaProd = valor;
    }

    public String getFabricante() {
        return fabricante;
    }

    public void setFabricante(String valor) {
        this.fabricante = valor;
    }

    /**
     * FechaCaducidad is a plain String; no date parsing or format check happens here, so whatever
     * text was read or set is written back unchanged.
     */
    public String getFechaCaducidad() {
        return fechaCaducidad;
    }

    public void setFechaCaducidad(String valor) {
        this.fechaCaducidad = valor;
    }

    public String getLoteMedicamento() {
        return loteMedicamento;
    }

    public void setLoteMedicamento(String valor) {
        this.loteMedicamento = valor;
    }

    public String getFormaFarmaceutica() {
        return formaFarmaceutica;
    }

    public void setFormaFarmaceutica(String valor) {
        this.formaFarmaceutica = valor;
    }

    public String getCondicionesEspTransp() {
        return condicionesEspTransp;
    }

    public void setCondicionesEspTransp(String valor) {
        this.condicionesEspTransp = valor;
    }

    public String getRegistroSanitarioFolioAutorizacion() {
        return registroSanitarioFolioAutorizacion;
    }

    public void setRegistroSanitarioFolioAutorizacion(String valor) {
        this.registroSanitarioFolioAutorizacion = valor;
    }

    public String getPermisoImportacion() {
        return permisoImportacion;
    }

    public void setPermisoImportacion(String valor) {
        this.permisoImportacion = valor;
    }

    public String getFolioImpoVucem() {
        return folioImpoVucem;
    }

    public void setFolioImpoVucem(String valor) {
        this.folioImpoVucem = valor;
    }

    public String getNumCas() {
        return numCas;
    }

    public void setNumCas(String valor) {
        this.numCas = valor;
    }

    public String getRazonSocialEmpImp() {
        return razonSocialEmpImp;
    }

    public void setRazonSocialEmpImp(String valor) {
        this.razonSocialEmpImp = valor;
    }

    public String getNumRegSanPlagCofepris() {
        return numRegSanPlagCofepris;
    }

    public void setNumRegSanPlagCofepris(String valor) {
        this.numRegSanPlagCofepris = valor;
    }

    public String getDatosFabricante() {
        return datosFabricante;
    }

    public void setDatosFabricante(String valor) {
        this.datosFabricante = valor;
    }

    public String getDatosFormulador() {
        return datosFormulador;
    }

    public void setDatosFormulador(String valor) {
        this.datosFormulador = valor;
    }

    public String getDatosMaquilador() {
        return datosMaquilador;
    }

    public void setDatosMaquilador(String valor) {
        this.datosMaquilador = valor;
    }

    public String getUsoAutorizado() {
        return usoAutorizado;
    }

    public void setUsoAutorizado(String valor) {
        this.usoAutorizado = valor;
    }

    /**
     * PesoEnKg is required on write and read even though it sits among optional attributes; in the
     * output it comes between UsoAutorizado and ValorMercancia.
     */
    public String getPesoEnKg() {
        return pesoEnKg;
    }

    public void setPesoEnKg(String valor) {
        this.pesoEnKg = valor;
    }

    /**
     * ValorMercancia and Moneda are stored separately as text; no arithmetic or currency handling
     * happens in this class.
     */
    public String getValorMercancia() {
        return valorMercancia;
    }

    public void setValorMercancia(String valor) {
        this.valorMercancia = valor;
    }

    public String getMoneda() {
        return moneda;
    }

    public void setMoneda(String valor) {
        this.moneda = valor;
    }

    public String getFraccionArancelaria() {
        return fraccionArancelaria;
    }

    public void setFraccionArancelaria(String valor) {
        this.fraccionArancelaria = valor;
    }

    /**
     * UUIDComercioExt is kept as a raw string, with no UUID parsing or format check in this class.
     */
    public String getUuidComercioExt() {
        return uuidComercioExt;
    }

    public void setUuidComercioExt(String valor) {
        this.uuidComercioExt = valor;
    }

    /**
     * TipoMateria and DescripcionMateria are the last two attributes in both writeXml and parse,
     * so they end the attribute list in the output.
     */
    public String getTipoMateria() {
        return tipoMateria;
    }

    public void setTipoMateria(String valor) {
        this.tipoMateria = valor;
    }

    public String getDescripcionMateria() {
        return descripcionMateria;
    }

    public void setDescripcionMateria(String valor) {
        this.descripcionMateria = valor;
    }

    /**
     * Null until parse finds at least one DocumentacionAduanera element or a caller sets a list;
     * writeXml treats null and an empty list alike, writing no such children.
     */
    public List<DocumentacionAduanera> getDocumentacionAduanera() {
        return documentacionAduanera;
    }

    /**
     * Stores the given list reference without copying, so later changes to that list show up in
     * the next writeXml.
     */
    public void setDocumentacionAduanera(List<DocumentacionAduanera> valor) {
        this.documentacionAduanera = valor;
    }

    /**
     * Same null-until-found rule as the customs list; each entry is built through
     * GuiasIdentificacion.loadFrom.
     */
    public List<GuiasIdentificacion> getGuiasIdentificacion() {
        return guiasIdentificacion;
    }

    public void setGuiasIdentificacion(List<GuiasIdentificacion> valor) {
        this.guiasIdentificacion = valor;
    }

    /**
     * Same null-until-found rule; the field name is plural while each element it maps is named
     * CantidadTransporta.
     */
    public List<CantidadTransporta> getCantidadesTransporta() {
        return cantidadesTransporta;
    }

    public void setCantidadesTransporta(List<CantidadTransporta> valor) {
        this.cantidadesTransporta = valor;
    }

    /**
     * A single optional child: parse keeps only the first DetalleMercancia match, and writeXml
     * appends it after all list children.
     */
    public DetalleMercancia getDetalleMercancia() {
        return detalleMercancia;
    }

    public void setDetalleMercancia(DetalleMercancia valor) {
        this.detalleMercancia = valor;
    }

    @Override
    public void writeXml(Element parent) {
        // A null parent raises a RuntimeException before anything is appended.
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para MercanciaCartaPorte31");
        // The node goes after the parent's existing children, so repeated calls on one parent add
        // Mercancia entries in call order.
        Element mercancia = parent.appendElement("cartaporte31:Mercancia");
        // jsoup keeps attributes in insertion order, so the serialized attribute order follows
        // these calls exactly.
        writeRequiredAttr(mercancia, "BienesTransp", this.getBienesTransp());
        writeOptionalAttr(mercancia, "ClaveSTCC", this.getClaveStcc());
        writeRequiredAttr(mercancia, "Descripcion", this.getDescripcion());
        writeRequiredAttr(mercancia, "Cantidad", this.getCantidad());
        writeRequiredAttr(mercancia, "ClaveUnidad", this.getClaveUnidad());
        writeOptionalAttr(mercancia, "Unidad", this.getUnidad());
        writeOptionalAttr(mercancia, "Dimensiones", this.getDimensiones());
        writeOptionalAttr(mercancia, "MaterialPeligroso", this.getMaterialPeligroso());
        writeOptionalAttr(mercancia, "CveMaterialPeligroso", this.getCveMaterialPeligroso());
        writeOptionalAttr(mercancia, "Embalaje", this.getEmbalaje());
        writeOptionalAttr(mercancia, "DescripEmbalaje", this.getDescripEmbalaje());
        writeOptionalAttr(mercancia, "SectorCOFEPRIS", this.getSectorCofepris());
        writeOptionalAttr(mercancia, "NombreIngredienteActivo", this.getNombreIngredienteActivo());
        writeOptionalAttr(mercancia, "NomQuimico", this.getNomQuimico());
        writeOptionalAttr(mercancia, "DenominacionGenericaProd", this.getDenominacionGenericaProd());
        writeOptionalAttr(mercancia, "DenominacionDistintivaProd", this.getDenominacionDistintivaProd());
        writeOptionalAttr(mercancia, "Fabricante", this.getFabricante());
        writeOptionalAttr(mercancia, "FechaCaducidad", this.getFechaCaducidad());
        writeOptionalAttr(mercancia, "LoteMedicamento", this.getLoteMedicamento());
        writeOptionalAttr(mercancia, "FormaFarmaceutica", this.getFormaFarmaceutica());
        writeOptionalAttr(mercancia, "CondicionesEspTransp", this.getCondicionesEspTransp());
        writeOptionalAttr(mercancia, "RegistroSanitarioFolioAutorizacion", this.getRegistroSanitarioFolioAutorizacion());
        writeOptionalAttr(mercancia, "PermisoImportacion", this.getPermisoImportacion());
        writeOptionalAttr(mercancia, "FolioImpoVUCEM", this.getFolioImpoVucem());
        writeOptionalAttr(mercancia, "NumCAS", this.getNumCas());
        writeOptionalAttr(mercancia, "RazonSocialEmpImp", this.getRazonSocialEmpImp());
        writeOptionalAttr(mercancia, "NumRegSanPlagCOFEPRIS", this.getNumRegSanPlagCofepris());
        writeOptionalAttr(mercancia, "DatosFabricante", this.getDatosFabricante());
        writeOptionalAttr(mercancia, "DatosFormulador", this.getDatosFormulador());
        writeOptionalAttr(mercancia, "DatosMaquilador", this.getDatosMaquilador());
        writeOptionalAttr(mercancia, "UsoAutorizado", this.getUsoAutorizado());
        writeRequiredAttr(mercancia, "PesoEnKg", this.getPesoEnKg());
        writeOptionalAttr(mercancia, "ValorMercancia", this.getValorMercancia());
        writeOptionalAttr(mercancia, "Moneda", this.getMoneda());
        writeOptionalAttr(mercancia, "FraccionArancelaria", this.getFraccionArancelaria());
        writeOptionalAttr(mercancia, "UUIDComercioExt", this.getUuidComercioExt());
        writeOptionalAttr(mercancia, "TipoMateria", this.getTipoMateria());
        writeOptionalAttr(mercancia, "DescripcionMateria", this.getDescripcionMateria());
        // Children are appended as all DocumentacionAduanera entries, then GuiasIdentificacion,
        // then CantidadTransporta, then DetalleMercancia; reordering these calls changes element
        // order in the output.
        if (this.getDocumentacionAduanera() != null)
            this.getDocumentacionAduanera().forEach(x -> x.writeXml(mercancia));
        // A null guide list writes nothing, and so does an empty one.
        if (this.getGuiasIdentificacion() != null)
            this.getGuiasIdentificacion().forEach(guia -> guia.writeXml(mercancia));
        // Each list is written in list order; two CantidadTransporta entries produce two sibling
        // elements in the order they were added.
        if (this.getCantidadesTransporta() != null)
            this.getCantidadesTransporta().forEach(cantidad -> cantidad.writeXml(mercancia));
        // DetalleMercancia goes last; a null value writes no element.
        if (this.getDetalleMercancia() != null)
            this.getDetalleMercancia().writeXml(mercancia);
    }

    @Override
    public XmlReadable readXml(Element elemento) {
        // Delegates to parse, which returns this same instance typed as Mercancia.
        return parse(elemento);
    }

    /**
     * Every attribute setter runs unconditionally, so parsing into a reused instance overwrites
     * all 38 attribute fields, with whatever readOptionalAttr yields for optional attributes the
     * element lacks.
     */
    public Mercancia parse(Element elemento) {
        this.setBienesTransp(readRequiredAttr(elemento, "BienesTransp"));
        this.setClaveStcc(readOptionalAttr(elemento, "ClaveSTCC"));
        this.setDescripcion(readRequiredAttr(elemento, "Descripcion"));
        this.setCantidad(readRequiredAttr(elemento, "Cantidad"));
        this.setClaveUnidad(readRequiredAttr(elemento, "ClaveUnidad"));
        this.setUnidad(readOptionalAttr(elemento, "Unidad"));
        this.setDimensiones(readOptionalAttr(elemento, "Dimensiones"));
        this.setMaterialPeligroso(readOptionalAttr(elemento, "MaterialPeligroso"));
        this.setCveMaterialPeligroso(readOptionalAttr(elemento, "CveMaterialPeligroso"));
        this.setEmbalaje(readOptionalAttr(elemento, "Embalaje"));
        this.setDescripEmbalaje(readOptionalAttr(elemento, "DescripEmbalaje"));
        this.setSectorCofepris(readOptionalAttr(elemento, "SectorCOFEPRIS"));
        this.setNombreIngredienteActivo(readOptionalAttr(elemento, "NombreIngredienteActivo"));
        this.setNomQuimico(readOptionalAttr(elemento, "NomQuimico"));
        this.setDenominacionGenericaProd(readOptionalAttr(elemento, "DenominacionGenericaProd"));
        this.setDenominacionDistintivaProd(readOptionalAttr(elemento, "DenominacionDistintivaProd"));
        this.setFabricante(readOptionalAttr(elemento, "Fabricante"));
        this.setFechaCaducidad(readOptionalAttr(elemento, "FechaCaducidad"));
        this.setLoteMedicamento(readOptionalAttr(elemento, "LoteMedicamento"));
        this.setFormaFarmaceutica(readOptionalAttr(elemento, "FormaFarmaceutica"));
        this.setCondicionesEspTransp(readOptionalAttr(elemento, "CondicionesEspTransp"));
        this.setRegistroSanitarioFolioAutorizacion(readOptionalAttr(elemento, "RegistroSanitarioFolioAutorizacion"));
        this.setPermisoImportacion(readOptionalAttr(elemento, "PermisoImportacion"));
        this.setFolioImpoVucem(readOptionalAttr(elemento, "FolioImpoVUCEM"));
        this.setNumCas(readOptionalAttr(elemento, "NumCAS"));
        this.setRazonSocialEmpImp(readOptionalAttr(elemento, "RazonSocialEmpImp"));
        this.setNumRegSanPlagCofepris(readOptionalAttr(elemento, "NumRegSanPlagCOFEPRIS"));
        this.setDatosFabricante(readOptionalAttr(elemento, "DatosFabricante"));
        this.setDatosFormulador(readOptionalAttr(elemento, "DatosFormulador"));
        this.setDatosMaquilador(readOptionalAttr(elemento, "DatosMaquilador"));
        this.setUsoAutorizado(readOptionalAttr(elemento, "UsoAutorizado"));
        this.setPesoEnKg(readRequiredAttr(elemento, "PesoEnKg"));
        this.setValorMercancia(readOptionalAttr(elemento, "ValorMercancia"));
        this.setMoneda(readOptionalAttr(elemento, "Moneda"));
        this.setFraccionArancelaria(readOptionalAttr(elemento, "FraccionArancelaria"));
        this.setUuidComercioExt(readOptionalAttr(elemento, "UUIDComercioExt"));
        this.setTipoMateria(readOptionalAttr(elemento, "TipoMateria"));
        this.setDescripcionMateria(readOptionalAttr(elemento, "DescripcionMateria"));

        // select matches descendants at any depth, so a DocumentacionAduanera nested deeper inside
        // this Mercancia is collected too.
        Elements listaDocumentacion = elemento.select("cartaporte31|DocumentacionAduanera");
        // The list is created only when at least one match exists; with zero matches the field
        // keeps its previous value, null on a fresh instance.
        if (listaDocumentacion.size() > 0) {
            this.setDocumentacionAduanera(new ArrayList<>());
            for (Element e : listaDocumentacion) {
                this.getDocumentacionAduanera().add(new DocumentacionAduanera().parse(e));
            }
        }

        Elements listaGuias = elemento.select("cartaporte31|GuiasIdentificacion");
        if (listaGuias.size() > 0) {
            this.setGuiasIdentificacion(new ArrayList<>());
            for (Element e : listaGuias) {
                // GuiasIdentificacion and CantidadTransporta entries are built with loadFrom,
                // while DocumentacionAduanera uses parse; the loader name differs per class.
                this.getGuiasIdentificacion().add(new GuiasIdentificacion().loadFrom(e));
            }
        }

        Elements listaCantidades = elemento.select("cartaporte31|CantidadTransporta");
        if (listaCantidades.size() > 0) {
            this.setCantidadesTransporta(new ArrayList<>());
            // Each match becomes a new object, so duplicate elements in the input give duplicate
            // entries in the list.
            for (Element e : listaCantidades) {
                this.getCantidadesTransporta().add(new CantidadTransporta().loadFrom(e));
            }
        }

        // selectFirst returns null on no match, so DetalleMercancia stays unset for elements
        // without one.
        Element eDetalle = elemento.selectFirst("cartaporte31|DetalleMercancia");
        if (eDetalle != null) {
            this.setDetalleMercancia(new DetalleMercancia().loadFrom(eDetalle));
        }
        // Returns the receiver already filled, so new Mercancia().parse(e) yields a ready object.
        return this;
    }
}
