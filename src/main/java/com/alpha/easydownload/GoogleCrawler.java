/*
 * Fetches a search results page over HttpURLConnection with Search's user agent, and pulls the
 * result-title links out of that HTML with Jsoup; getSearchContent supplies the text that
 * parseLinks reads, and neither keeps any state.
 */
package com.alpha.easydownload;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class GoogleCrawler {
    /**
     * GETs the page as a browser would. An error status throws FileNotFoundException whose message
     * is the URL answered last, where the user can complete verification.
     */
    public static String getSearchContent(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("User-Agent", Search.USERAGENT);
        try {
            // The status is checked before the body, so a response of 400 or more never reaches
            // getInputStream, which would throw its own IOException without the URL.
            if (conn.getResponseCode() >= 400) {
                throw new FileNotFoundException(conn.getURL().toString());
            }
            InputStream in = conn.getInputStream();
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body gives an empty string.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The result links of a results page: the links around result titles (an h3 inside an a).
     * A redirect link "/url?q=X&..." gives X.
     */
    public static List<String> parseLinks(String html) throws IOException {
        List<String> links = new ArrayList<>();
        for (Element link : Jsoup.parse(html).select("a[href]:has(h3)")) {
            String href = link.attr("href");
            if (href.startsWith("/url?q=")) {
                href = URLDecoder.decode(href.substring(7).split("&")[0], "UTF-8");
            }
            links.add(href);
        }
        return links;
    }
}
