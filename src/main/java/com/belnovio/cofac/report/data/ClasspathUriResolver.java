package com.belnovio.cofac.report.data;

import java.io.IOException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

// ClasspathUriResolver handles stylesheets referencing external resources using URI (xsl:include, xsl:import)
// Assume that resources are relative to stylesheet directory so prepend directory when looking for classpath resources.
// Else, will load resource based on classpath relative to classloader root.
public class ClasspathUriResolver implements URIResolver {

  @Override
  public Source resolve(String href, String base) {
    final String classpath;
    if (base != null) {
      // The directory part of base, up to and including its last "/", is prepended. For example,
      // "xsl/main.xsl" or "xsl/" plus "common.xsl" gives "xsl/common.xsl".
      classpath = base.substring(0, base.lastIndexOf('/') + 1) + href;
    } else {
      classpath = href;
    }

    // ClassLoader names are root-relative and take no leading slash.
    URL url = this.getClass().getClassLoader().getResource(classpath);
    if (url != null) {
      try {
        return new StreamSource(url.openStream(), classpath);
      } catch (IOException e) {
        // no-op and return null
      }
    }

    // A null return tells the XSLT processor to fall back to its default resolution.
    return null;
  }

}
