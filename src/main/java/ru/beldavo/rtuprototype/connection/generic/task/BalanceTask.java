/*
 * Fetches the account balance over HTTP GET and parses the XML reply into the response intent. The
 * constructor registers a mapper for the balance tag. processTask builds a query from the stored
 * account credentials and the requested language, sends it to the URL given in the request, and
 * then either parses the body or records an error.
 */
package ru.beldavo.rtuprototype.connection.generic.task;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.auth.vendor.VendorAccount;
import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.XmlParser;
import ru.beldavo.rtuprototype.common.XmlUtils;
import ru.beldavo.rtuprototype.connection.generic.CommonApiRequests;
import ru.beldavo.rtuprototype.connection.generic.GenericApiRequests;
import ru.beldavo.rtuprototype.connection.generic.GenericTask;
import ru.beldavo.rtuprototype.core.api.ApiService;

public class BalanceTask extends GenericTask {
    /**
     * balance tag
     */
    protected static final String TAG_BALANCE = "balance";

    /**
     * Mapper for balance tag
     */
    protected static final XmlParser.XmlMapper<Intent> BALANCE_MAPPER = new XmlParser.XmlMapper<Intent>(2, TAG_BALANCE) {
        // The balance is stored only when the text read is non-null. Otherwise the extra stays
        // absent and BalanceResponse.getBalance returns null.
        @Override
        public void map(XmlPullParser parser, Intent response) throws XmlPullParserException, IOException {
            String balance = XmlUtils.xmlReadSimpleTextData(parser, TAG_BALANCE);
            if (balance != null) {
                response.putExtra(GenericApiRequests.RESULT_BALANCE_BALANCE, balance);
            }
        }
    };

    public BalanceTask(Context context, Intent request) {
        super(context, request);
        // This must happen before processTask parses anything, or the balance tag would be drained
        // and ignored.
        mParser.getRegistry().register(TAG_BALANCE, BALANCE_MAPPER);
    }

    @Override
    protected void processTask() throws Exception {
        final Intent request = getRequest();
        final Intent response = getResponse();
        // The action is set first so that error replies also carry the balance action, which the
        // factory maps to BalanceResponse.
        response.setAction(GenericApiRequests.RESPONSE_BALANCE);

        // This call is outside the try block, so a failure here leaves processTask as an exception
        // instead of becoming an error response.
        final VendorAccount account = VendorConfig.getInstance(getContext()).getAccount();

        try {
            // collect request params
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("login", account.getRtuLogin()));
            params.add(new BasicNameValuePair("password", account.getRtuPassword()));
            params.add(new BasicNameValuePair("domain", account.getRtuDomain()));
            params.add(new BasicNameValuePair("lang", request.getStringExtra(GenericApiRequests.PARAM_BALANCE_LANG)));
            // This yields "login=…&password=…&domain=…&lang=…" with each value URL-encoded as
            // UTF-8, in the order the pairs were added.
            String query = URLEncodedUtils.format(params, "utf-8");

            // compose request url
            URI rootUri = URI.create(request.getStringExtra(GenericApiRequests.PARAM_BALANCE_URL));
            URI requestUri = URIUtils.createURI(rootUri.getScheme(), rootUri.getHost(), rootUri.getPort(),
                rootUri.getPath(), query, null);

            // execute request
            HttpUriRequest httpRequest = new HttpGet(requestUri);
            HttpResponse httpResponse = executeHttpRequest(httpRequest);

            // On a status other than 200, the status text becomes the error code, for example
            // "404", and the message is null.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                setErrorResponse(CommonApiRequests.ERROR_LAYER_APPLICATION,
                    String.valueOf(httpResponse.getStatusLine().getStatusCode()), null);
            } else {
                parseResponse(httpResponse.getEntity().getContent());
            }
        } catch (Exception e) {
            RtuLog.e("Exception while obtaining a balance", e);
            // Any failure, including a missing URL extra or a parse error, is reported with code
            // "500" and the exception's message.
            setErrorResponse(CommonApiRequests.ERROR_LAYER_APPLICATION, "500", e.getMessage());
        }
    }

    /**
     * There is nothing to do before the task starts or after it finishes.
     */
    @Override
    public void beforeTaskStart(ApiService.ServiceData serviceData) { }

    @Override
    public void afterTaskFinish(ApiService.ServiceData serviceData) { }
}
