/*
 * Stand-in for the host server's HTTP helpers (host program code, not rebuilt here). They make real
 * calls with commons-httpclient 3.1; HTTPS trusts through the JDK's default trust store
 * (javax.net.ssl.trustStore) and checks the server's host name. Each call is recorded in
 * HostModel.http. Ticket sign-in needs the identity server, which this on-premise host does not have.
 */
package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

import standin.crmhost.HostModel;

public class ZRConnectionUtil {

    static {
        Protocol.registerProtocol("https", new Protocol("https", (ProtocolSocketFactory) new HostCheckingSocketFactory(), 443));
    }

    /** A URL and its query parameters; a hidden parameter's value is left out of the logged URL. */
    public static class TargetURL {
        private final String url;
        private final List<String[]> params = new ArrayList<>();

        public TargetURL(String url) {
            this.url = url;
        }

        public void addParam(String name, String value, boolean hideInLog) {
            params.add(new String[]{name, value == null ? "" : value, String.valueOf(hideInLog)});
        }

        public String getFullUrl() {
            return withQuery(false);
        }

        public String getURLForLogging() {
            return withQuery(true);
        }

        private String withQuery(boolean forLog) {
            StringBuilder sb = new StringBuilder(url);
            for (String[] p : params) {
                sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(p[0]).append('=');
                sb.append(forLog && p[2].equals("true") ? "***" : URLEncoder.encode(p[1], StandardCharsets.UTF_8));
            }
            return sb.toString();
        }
    }

    /** JDK TLS sockets with the HTTPS host-name check switched on. */
    private static final class HostCheckingSocketFactory implements SecureProtocolSocketFactory {
        private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
            return checked(factory.createSocket(host, port, localAddress, localPort));
        }

        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
            return checked(factory.createSocket(host, port, localAddress, localPort));
        }

        public Socket createSocket(String host, int port) throws IOException {
            return checked(factory.createSocket(host, port));
        }

        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return checked(factory.createSocket(socket, host, port, autoClose));
        }

        private static Socket checked(Socket socket) {
            SSLSocket ssl = (SSLSocket) socket;
            SSLParameters p = ssl.getSSLParameters();
            p.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(p);
            return ssl;
        }
    }

    public static GetMethod connectViaHttpGet(TargetURL url, long zuid, boolean unused1, ZDBRequest req, Object unused2, int timeout, HashMap<String, String> headers, boolean unused3) {
        throw new UnsupportedOperationException("Ticket sign-in needs the identity server, which this on-premise host does not have");
    }

    public static GetMethod connectViaHttpGetUsingAuthToken(TargetURL url, ZDBRequest req, int timeout, String token, HashMap<String, String> headers) throws IOException {
        GetMethod get = new GetMethod(url.getFullUrl());
        get.setRequestHeader("Authorization", "Zoho-oauthtoken " + token);
        headers.forEach(get::setRequestHeader);
        return execute(get, url, timeout);
    }

    public static PostMethod connectViaHttpPost(TargetURL url, long zuid, boolean unused1, ZDBRequest req, Object unused2, int timeout, boolean unused3, Object unused4) throws IOException {
        return execute(new PostMethod(url.getFullUrl()), url, timeout);
    }

    private static <M extends HttpMethod> M execute(M method, TargetURL url, int timeout) throws IOException {
        HttpClient client = new HttpClient();
        client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
        client.getHttpConnectionManager().getParams().setSoTimeout(timeout);
        client.executeMethod(method);
        HostModel.http.add(method.getName() + " " + url.getURLForLogging() + " -> " + method.getStatusCode());
        return method;
    }

    public static void storeDelFileInServer(InputStream in, File file, ZDBRequest req) throws IOException {
        try (InputStream is = in) {
            Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
