/*
 * Stores and reads rows of the archivo table, where each file keeps its name, date, byte size and
 * raw content, using the query helpers inherited from BaseQueryDao. A new id is drawn from a
 * sequence before the insert, and each later read or write targets a row by that id. clearFile
 * chains getArchivo, an XML rewrite and saveFileForId to add a namespace declaration to the stamp
 * element of a stored document.
 */
package com.belnovio.cofac.dao;

import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.config.FileDao;
import com.belnovio.cofac.mapper.common.ArchivoRowMapper;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.springframework.util.Assert;

public class ArchivoDao extends BaseQueryDao implements FileDao {
    @Override
    public int saveFile(String nombre, byte[] contenido) {
        // The id is taken from archivo_sequence first so it can be written in the row and
        // returned; contenido must be non-null because its length fills tamanio.
        int id = queryInt(Query.fromSequence(this.getConnectionProvider().getSchema(), "archivo_sequence"));
        this.executeUpdate2(Query.insert(this.getConnectionProvider().getSchema(), "archivo")
                .addValue("id", id)
                .addValue("nombre", nombre)
                .addValue("fecha", new Date())
                .addValue("tamanio", contenido.length)
                .addValue("contenido", contenido));
        return id;
    }

    @Override
    public void deleteFile(int id) {
        this.executeUpdate2(Query.delete(this.getConnectionProvider().getSchema(), "archivo")
                .add(Restrictions.eq("id", id)));
    }

    @Override
    public ArchivoDto getArchivo(int id) {
        // Loads every stored column for one id through ArchivoRowMapper; clearFile uses this to
        // get the bytes it parses.
        return queryOne(Query.select(getConnectionProvider().getSchema(), "archivo")
                .setProjection(Projections.createList()
                        .add(Projections.property("id"))
                        .add(Projections.property("fecha"))
                        .add(Projections.property("nombre"))
                        .add(Projections.property("tamanio"))
                        .add(Projections.property("contenido")))
                .add(Restrictions.eq("id", id)), new ArchivoRowMapper());
    }

    @Override
    public String getArchivoXml(int id) {
        // Only the name column is read; trimToEmpty turns a null name into an empty string before
        // it goes to FormUtils.afterLastDot.
        final String nombre = StringUtils.trimToEmpty(queryString(Query.select(getConnectionProvider().getSchema(), "archivo")
                .setProjection(Projections.property("nombre"))
                .add(Restrictions.eq("id", id))));
        return FormUtils.afterLastDot(nombre);
    }

    @Override
    public byte[] getArchivoData(int id) {
        // The inline mapper takes the bytes of the first and only selected column.
        return queryOne(Query.select(getConnectionProvider().getSchema(), "archivo")
                .setProjection(Projections.property("contenido"))
                .add(Restrictions.eq("id", id)), (resultSet, i) -> resultSet.getBytes(1));
    }

    @Override
    public void saveFileWithDate(int id, Date fecha, byte[] contenido) {
        // Overwrites date, size and content but keeps the name; tamanio is recomputed from the new
        // array so it matches contenido.
        this.executeUpdate2(Query.update(this.getConnectionProvider().getSchema(), "archivo")
                .addValue("fecha", fecha)
                .addValue("tamanio", contenido.length)
                .addValue("contenido", contenido)
                .add(Restrictions.eq("id", id)));
    }

    @Override
    public void saveFileForId(int fileID, byte[] contenido) {
        this.executeUpdate2(Query.update(this.getConnectionProvider().getSchema(), "archivo")
                .addValue("tamanio", contenido.length)
                .addValue("contenido", contenido)
                .add(Restrictions.eq("id", fileID)));
    }

    @Override
    public void clearFile(int fileXmlId) {
        ArchivoDto archivoXml = getArchivo(fileXmlId);
        // Fails with IllegalArgumentException when no row matches, before any parsing.
        Assert.notNull(archivoXml, "El archivo xml no existe con el id proporcionado");
        try {
            // jsoup's XML parser keeps prefixed tag names, which the ns|tag selector syntax below
            // matches.
            final Document cfdiDocument = Jsoup.parse(new ByteArrayInputStream((archivoXml.getContenido())), "UTF-8", "", Parser.xmlParser());
            final Element comprobanteNode = cfdiDocument.select("cfdi|Comprobante").first();
            // Only documents whose Comprobante Version is exactly 4.0 are changed.
            Assert.isTrue("4.0".equals(comprobanteNode.attr("Version")), "La versión de CFDI para corregir solo debe ser la 4.0");
            final Element timbreFiscalNode = cfdiDocument.select("tfd|TimbreFiscalDigital").first();
            // Proceeds only when neither Comprobante nor the stamp element already declares the
            // tfd prefix, so an already fixed document is rejected rather than edited twice.
            Assert.isTrue((!comprobanteNode.hasAttr("xmlns:tfd")) && (!timbreFiscalNode.hasAttr("xmlns:tfd")), "El archivo XML si contiene el namespace TFD");
            // Add the missing TFD namespace declaration and schema location to the stamp element
            timbreFiscalNode.attr("xmlns:tfd", "http://www.sat.gob.mx/TimbreFiscalDigital");
            timbreFiscalNode.attr("xsi:schemaLocation",
                    String.format("%s %s",
                            "http://www.sat.gob.mx/TimbreFiscalDigital",
                            "http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigitalv11.xsd"));
            // The re-serialized document replaces the stored content under the same id, with
            // tamanio updated to the new byte count.
            this.saveFileForId(fileXmlId, cfdiDocument.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Rethrown unchecked so callers need not handle IOException.
            throw new RuntimeException(e);
        }
    }


}
