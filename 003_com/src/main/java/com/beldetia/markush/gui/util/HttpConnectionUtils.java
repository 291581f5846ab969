package com.beldetia.markush.gui.util;

import javax.xml.bind.DatatypeConverter;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHeader;

/**
 * Utility methods related to HTTP connections.
 */
public class HttpConnectionUtils {

    /**
     * Adds an authorization header to a HTTP request. This header contains a BASE64 encoded string,
     * which contains the username and password joined with a colon. The methods expects the credentials
     * parameters to be present.
     */
    public static void setBasicAuthHeader(HttpRequest request, String username, String password) {
        final String authData = username + ":" + password;
        // getBytes() uses the platform default charset, so non-ASCII credentials encode
        // differently across platforms. Example: "u:p" gives "Basic dTpw".
        final String basicAuth = "Basic " + DatatypeConverter.printBase64Binary(authData.getBytes());
        // addHeader appends, so calling twice sends two Authorization headers.
        request.addHeader(new BasicHeader(HttpHeaders.AUTHORIZATION, basicAuth));
    }

    public static void setXAuthHeader(HttpRequest request, String username, String password) {
        // Both values are sent as plain header text without encoding.
        request.addHeader(new BasicHeader("x-user", username));
        request.addHeader(new BasicHeader("x-password", password));
    }

}
