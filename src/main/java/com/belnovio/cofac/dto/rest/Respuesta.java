package com.belnovio.cofac.dto.rest;

/**
 * Wrapper con un atributo generico llamado respuesta. <br>
 * Se usa en el caso de que el objeto entregado por el API metodo REST
 * pueda ser de cualquier tipo incluyendo el uso de colecciones, etc.<br>
 * Elimina la necesidad de usar @JsonUnwrapped o @JsonRootName.
 * <br><br>
 * Recomendado solo en el caso particular para uso cliente/interno 
 * (no se recomienda exponer al publico).<br><br>
 */
public class Respuesta<T> {
    /**
     * This is the only constructor, so a Respuesta always starts with a payload, and that payload
     * may be null.
     */
    public Respuesta(T respuesta) {
        this.respuesta = respuesta;
    }

    /**
     * It is exposed only through getRespuesta, so the payload sits under the single key respuesta
     * whatever T is, including collections.
     */
    T respuesta;

    /**
     * Respuesta generica
     * @return the respuesta
     */
    public T getRespuesta() {
        return respuesta;
    }

    /**
     * Respuesta generica
     * @param respuesta the respuesta to set
     */
    public void setRespuesta(T respuesta) {
        this.respuesta = respuesta;
    }
    
    
}
