package at.tbd.offlinebrowser;

import android.util.Patterns;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtils {
    /**
     * Check if url string matches WEB_URL Pattern
     * @param url url
     * @return true if url is valid
     */
    static boolean isValidUrl(String url) {
        return Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * Add "http://" to url string if its not present, replace "https://" by "http://"
     * @param url url
     * @return http://url
     */
    public static String prependHttp(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) { // if has no prefix
            url = "http://" + url;
        } else {
            if(url.startsWith("https://")) { // force http
                url = url.replaceFirst("https://", "http://");
            }
        }
        return url;
    }

    /**
     * Get domain string from url, e.g. www.github.com when url is "http://www.github.com/something"
     * @param baseUrl url
     * @return base url
     * @throws MalformedURLException if baseUrl is no valid URL
     */
    public static String getDomainString(String baseUrl) throws MalformedURLException {
        return new URL(baseUrl).getHost();
    }

    /**
     * Assemble absolute url from src and base url domain
     * Add missing http stuff and concatenate
     * @param src relative url
     * @param baseUrlDomains base url
     * @return absolute url
     */
    public static String getAbsoluteUrl(String src, String baseUrlDomains) {
        // Make relative paths to absolute and prepend https
        if (src.equals("/")) {
            // Root url found, append https
            src = "https://" + baseUrlDomains;
        } else {
            StringBuilder url = new StringBuilder();

            if(!src.startsWith("http")) {
                // Relative path without leading double slash
                if(!src.startsWith("//")) {
                    url.append("https://").append(baseUrlDomains);
                    url = RemoveTrailingSlashes(url.toString()).append("/").append(RemoveLeadingSlashes(src));
                    src = url.toString();
                } else {
                    src = "https:" + src;
                }
            }
            // Else, nothing to do
        }

        return src;
    }

    /**
     * Remove slashes at the end of a string
     * @param url string
     * @return url without slashes at the end
     */
    public static StringBuilder RemoveTrailingSlashes(String url) {
        StringBuilder urlBuilder = new StringBuilder(url);
        while(urlBuilder.length() > 1 && urlBuilder.charAt(urlBuilder.length() - 1) == '/') {
            urlBuilder.deleteCharAt(urlBuilder.length() - 1);
        }

        return urlBuilder;
    }

    /**
     * Remove slashes at the beginning of a string
     * @param url string
     * @return url without slashes at the beginning
     */
    public static StringBuilder RemoveLeadingSlashes(String url) {
        StringBuilder urlBuilder = new StringBuilder(url);
        while(urlBuilder.length() != 0 && urlBuilder.charAt(0) == '/') {
            urlBuilder.deleteCharAt(0);
        }

        return urlBuilder;
    }
}
