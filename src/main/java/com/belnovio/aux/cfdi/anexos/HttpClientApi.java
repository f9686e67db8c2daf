/*
 * HTTP operations for fetching one page or many by URL, with the list calls returning maps of
 * strings, plus POST and form variants; most of them have a Raw counterpart.
 */
package com.belnovio.aux.cfdi.anexos;

import java.util.List;
import java.util.Map;

public interface HttpClientApi {
    Map<String, String> fetchPages(List<String> urls);
    Map<String, String> fetchPagesRaw(List<String> urls);
    String fetchPage(String url);
    String fetchPageRaw(String url);
    String postPage(String url);
    String postPageRaw(String url);
    String postForm(String url, String data);
    String postFormRaw(String url, String data);
    String postFormEncoded(String url, String data);
}
