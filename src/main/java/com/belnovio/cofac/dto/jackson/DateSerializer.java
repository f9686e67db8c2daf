/*
 * Writes a Date as a JSON string for Jackson, formatted with TimestampSatFormat, the pattern
 * DateDeserializer also parses with.
 */
package com.belnovio.cofac.dto.jackson;

import com.belnovio.common.util.FormatUtils;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Date;

/**
 * Serializador del Timestamp en formato Fecha/Tiempo para el SAT. <br><br><br><br>
 */
public class DateSerializer extends JsonSerializer<Date> {

    @Override
    public void serialize(Date value, JsonGenerator gen, SerializerProvider serializers)
            throws IOException, JsonGenerationException {
        // Emits a string token rather than a number, so the value keeps the format's text shape in
        // the JSON.
        gen.writeString(FormatUtils.TimestampSatFormat.format(value));
    }
}
