/*
 * http maps 1 to POST and anything else to GET. oauth upper-cases the method and adds an
 * Authorization header built by authorization, which gathers the oauth parameters and the URL's
 * query parameters and sorts them into the signature base string. It signs that string with
 * HMAC-SHA1 keyed by the consumer secret, then formats every oauth parameter, the signature
 * included, into the header. The JSON body is never part of the signature.
 */
package net.talveren.asdk.core.request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.talveren.android.tracker.core.CoreData;

/**
 * JSON requests to the platform's REST API: plain (http) or signed with OAuth 1.0 by the
 * application's consumer key (oauth, two-legged, HMAC-SHA1).
 */
public class JsonClient extends BaseClient {

    /**
     * @param method 0 GET, 1 POST
     * @param body JSON text, or null for none
     */
    public void http(String url, int method, String body, boolean sync,
            OnResponseCallback<String> callback) {
        // Any value other than 1, such as 0 or 2, sends GET.
        request(url, method == 1 ? "POST" : "GET", jsonHeaders(), body, sync, callback);
    }

    /**
     * @param method the HTTP method by name, such as "delete"
     */
    public void oauth(String url, String method, String body, boolean sync,
            OnResponseCallback<String> callback) {
        // Locale.US makes the upper-casing independent of the default locale, and the same string
        // is both signed and sent, so the two cannot differ.
        String httpMethod = method.toUpperCase(Locale.US);
        Map<String, String> headers = jsonHeaders();
        headers.put("Authorization", authorization(httpMethod, url));
        request(url, httpMethod, headers, body, sync, callback);
    }

    private static Map<String, String> jsonHeaders() {
        // A fresh mutable map on each call, so oauth can add Authorization to it.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        return headers;
    }

    private static String authorization(String method, String url) {
        // A TreeMap keeps the header's parameters in name order.
        TreeMap<String, String> oauth = new TreeMap<String, String>();
        oauth.put("oauth_consumer_key", CoreData.get("consumerKey"));
        oauth.put("oauth_nonce", Long.toHexString(new SecureRandom().nextLong()));
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        oauth.put("oauth_version", "1.0");

        // Signature base string: method & URL without query & every oauth and query parameter,
        // encoded and sorted by name, then value.
        URI uri = URI.create(url);
        List<String[]> params = new ArrayList<String[]>();
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            params.add(new String[] { encode(e.getKey()), encode(e.getValue()) });
        }
        if (uri.getRawQuery() != null) {
            // Each pair is decoded and then re-encoded, so "q=a+b" signs as q=a%20b, and a pair
            // without "=", such as "flag", signs as flag= with an empty value.
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                params.add(new String[] { encode(decode(kv[0])), encode(kv.length > 1 ? decode(kv[1]) : "") });
            }
        }
        Collections.sort(params, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                // Ties on the encoded name fall back to the value, so "a=2&a=1" signs as a=1&a=2.
                int byName = a[0].compareTo(b[0]);
                return byName != 0 ? byName : a[1].compareTo(b[1]);
            }
        });
        StringBuilder normalized = new StringBuilder();
        for (String[] p : params) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(p[0]).append('=').append(p[1]);
        }
        String baseUrl = uri.getScheme().toLowerCase(Locale.US) + "://"
                + uri.getRawAuthority().toLowerCase(Locale.US) + uri.getRawPath();
        String base = method + "&" + encode(baseUrl) + "&" + encode(normalized.toString());

        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // There is no token secret, so the key is the encoded consumer secret followed by a
            // bare "&".
            String key = encode(CoreData.get("consumerSecret")) + "&";
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            // The signature joins the map only after the base string is built, so it is sent but
            // not signed.
            oauth.put("oauth_signature",
                    Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }

        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            // "OAuth " is 6 characters, so a longer builder means an entry was already written and
            // the next one needs a ", " separator.
            if (header.length() > 6) {
                header.append(", ");
            }
            header.append(encode(e.getKey())).append("=\"").append(encode(e.getValue())).append('"');
        }
        return header.toString();
    }

    /**
     * Percent-encoding of RFC 3986, as OAuth 1.0 asks.
     */
    private static String encode(String value) {
        try {
            // URLEncoder writes a space as "+", leaves "*" as it is and encodes "~"; the
            // replacements turn "a b*~" from "a+b*%7E" into "a%20b%2A~".
            return URLEncoder.encode(value, "UTF-8")
                    .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            // URLDecoder also turns "+" into a space.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
