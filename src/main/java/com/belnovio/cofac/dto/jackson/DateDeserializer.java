/*
 * Converts JSON text into a Date for Jackson using the TimestampSatFormat pattern, the same
 * pattern DateSerializer writes with.
 */
package com.belnovio.cofac.dto.jackson;

import com.belnovio.common.util.FormatUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

/**
 * Deserializador del Timestamp en formato Fecha/Tiempo para el SAT. <br><br><br><br>
 */
public class DateDeserializer extends JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // Parsing, and any error on malformed text, are left to FormatUtils.parse.
        return FormatUtils.parse(FormatUtils.TimestampSatFormat, jp.getText());
    }

}
