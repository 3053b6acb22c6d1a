/*
 * Reduces a URL or bare host to its registrable domain using Guava's public suffix data, and
 * returns the input unchanged when that fails.
 */
package net.zetetic.strip.models;

import com.google.common.net.InternetDomainName;

import java.net.URL;

import net.zetetic.strip.helpers.StringHelper;

public class URLExtractor {

    private final String httpPrefix = "http";
    private final String dot = ".";

    public String extractHostDomain(String url) {
        try {
            String fullUrl = url;
            // Anything already starting with "http://" or "https://" is left as it is.
            if(!fullUrl.startsWith(httpPrefix + "://") && !fullUrl.startsWith(httpPrefix + "s://")) {
                fullUrl = String.format("%s://%s",httpPrefix, fullUrl);
            }
            URL domainUrl = new URL(fullUrl);
            String domain = InternetDomainName.from(domainUrl.getHost())
                    .topPrivateDomain()
                    .toString();
            url = domain;
        } catch(Exception ex){ }
        return url;
    }

    /**
     * Keeps the domain up to its first dot, so "example.co.uk" yields "example"; a domain without
     * a dot returns the original input.
     */
    public String extractHostFragment(String url) {
        String fragment = url;
        String domain = extractHostDomain(url);
        if(!StringHelper.isNullOrEmpty(domain) && domain.contains(dot)) {
            fragment = domain.substring(0, domain.indexOf(dot));
        }
        return fragment;
    }
}
