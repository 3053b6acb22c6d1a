package net.zetetic.strip.helpers;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Utility class for formatting URLs
 *
 * Note: this class makes the implicit assumption that if the URL is not fully-qualified (starts
 *       with "http") then it should be prepended with "http://".
 */
public class URLFormatter {
    public static String format(String url) {
        if (!url.startsWith("http")) {
            url = String.format("http://%s", url);
        }

        return url;
    }

    /**
     * Returns a particular query parameter from a url, null if the url is invalid or the parameter is not present
     * @param url URL to parse
     * @param key Name of the query parameter
     * @return Value of the query param, null if param could not be found or is invalid.
     */
    public static List<String> getQueryParameterFrom(String url, String key) {
        // A returned list may hold null entries for occurrences without a value.
        try {
            final Map<String, List<String>> queryParameters = URLFormatter.splitQuery(new URL(url));
            return queryParameters.get(key);
        } catch (MalformedURLException e) {
            return null;

        } catch (UnsupportedEncodingException e) {

            return null;
        }
    }

    /**
     * Turns a URL into a map of query parameter name to Value.
     * @param url url to parse query params from.
     * @return returns a map of query parameter names to value.
     * @throws UnsupportedEncodingException
     */
    private static Map<String, List<String>> splitQuery(URL url) throws UnsupportedEncodingException {
        final Map<String, List<String>> query_pairs = new LinkedHashMap<String, List<String>>();
        final String query = url.getQuery();
        // A URL without a query has no parameters
        if (query == null) {
            return query_pairs;
        }
        // An empty query still yields one pair, which maps "" to [null].
        final String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            String key;
            // The key is decoded only when "=" follows at least one character. Pairs like "=x" or
            // "flag" are kept raw as keys.
            if(idx > 0) {
                key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
            } else {
                key = pair;
            }
            if (!query_pairs.containsKey(key)) {
                query_pairs.put(key, new LinkedList<String>());
            }
            String value;
            // ++idx runs only when idx > 0, and it steps past "=". Example: "a=" gives null, and
            // "a=1&a=2" gives ["1", "2"] in order.
            if(idx > 0 && pair.length() > ++idx) {
                value = URLDecoder.decode(pair.substring(idx), "UTF-8");
            } else {
                value = null;
            }
            query_pairs.get(key).add(value);
        }
        return query_pairs;
    }
}
