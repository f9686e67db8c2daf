/*
 * Resolves class-path names through this class's class loader and turns them into icons or open
 * streams. Both getters share the lookup, so a missing resource yields null after one warning.
 */
package com.belnovio.common.util;

import java.io.InputStream;
import java.net.URL;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Loads icons and other resources from the class path, by path names such as
 * "com/famfamfam/silk/add.png". A missing resource gives null (no icon) and a warning in the log.
 */
public class ResourceUtils {

    private static final Logger logger = Logger.getLogger(ResourceUtils.class);

    private static URL getResource(String path) {
        // Class loader names have no leading slash, so "/icons/a.png" and "icons/a.png" find the
        // same resource.
        URL url = ResourceUtils.class.getClassLoader().getResource(path.startsWith("/") ? path.substring(1) : path);
        if (url == null) {
            logger.warn("Resource not found in the class path: " + path);
        }
        return url;
    }

    public static ImageIcon getImage(String path) {
        URL url = getResource(path);
        return url == null ? null : new ImageIcon(url);
    }

    public static InputStream getInputStream(String path) {
        URL url = getResource(path);
        try {
            // The caller owns the returned stream and must close it.
            return url == null ? null : url.openStream();
        } catch (java.io.IOException e) {
            logger.warn("Resource can't be read: " + path, e);
            return null;
        }
    }
}
