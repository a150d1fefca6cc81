/*
 * Base for tasks that call an HTTP API. Before processing, it checks network connectivity and
 * records a physical-layer error on the task's response when there is no connection. Subclasses
 * send their requests through executeHttpRequest, which builds a new Apache HttpClient for each
 * call with the given connect and socket timeouts.
 */
package ru.beldavo.rtuprototype.core.api;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.connection.generic.CommonApiRequests;

public abstract class ApiTask extends Task {

    /**
     * These defaults serve the one-argument executeHttpRequest: 14 s to open a connection, and 15
     * s of silence while reading before the read times out.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT_MS = 14000;
    public static final int DEFAULT_SOCKET_TIMEOUT_MS = 15000;

    protected ApiTask(Context ctx, Intent request) {
        super(ctx, request);
    }

    protected ApiTask(Context ctx, Intent request, long maxExecutionTime, TimeUnit maxExecutionTimeUnit) {
        super(ctx, request, maxExecutionTime, maxExecutionTimeUnit);
    }

    @Override
    protected void beforeProcessTask() {
        super.beforeProcessTask();

        // A missing network is reported as ERROR_LAYER_PHYSICAL, with a fixed code and no message.
        if (!Utils.isNetworkConnected(Utils.getNetWorkInfo(getContext()))) {
            // error layer 1: physical layer
            setErrorResponse(CommonApiRequests.ERROR_LAYER_PHYSICAL,
                             "ERROR_CODE_PHYSICAL_LAYER_UNAVAILABLE",
                             null);
        }
    }

    protected HttpResponse executeHttpRequest(HttpUriRequest req)
        throws IOException, NoSuchAlgorithmException {
        return executeHttpRequest(req, DEFAULT_CONNECTION_TIMEOUT_MS, DEFAULT_SOCKET_TIMEOUT_MS);
    }

    protected HttpResponse executeHttpRequest(HttpUriRequest req,
                                              final int connectionTimeout,
                                              final int soTimeout)
        throws IOException, NoSuchAlgorithmException {
        final HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, soTimeout);

        // Uses HTTP/1.1, with UTF-8 as the default content charset.
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

        HttpClient httpclient;
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            
            // For each request, plain sockets are registered on port 80 and the stock SSL factory
            // on 443, behind a thread-safe connection manager.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
            
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
            
            httpclient = new DefaultHttpClient(ccm, httpParams);
        } catch (Exception e) {
            // If building the registry or manager throws, a default client with the same params is
            // used, so the timeouts still apply.
            httpclient = new DefaultHttpClient(httpParams);
        }
        RtuLog.d("request: " + req.getURI().toString());
        // Network failures and timeouts reach the caller as IOException; an HTTP error status
        // comes back as a normal response.
        return httpclient.execute(req);
    }

}
