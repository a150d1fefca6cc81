/*
 * Fetches call-cost details (area and cost) for a phone number over HTTP GET and parses the XML
 * reply into the response intent. The constructor registers mappers for the call_cost and area
 * tags. processTask builds a query from the stored account credentials plus the requested number
 * and language, sends it to the URL given in the request, and then either parses the body or
 * records an error.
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

public class CdrTask extends GenericTask {
    protected static final String TAG_CALL_COST = "call_cost";
    protected static final String TAG_AREA = "area";

    private static final String[] TAGS = new String[] {
        TAG_CALL_COST, TAG_AREA
    };

    /**
     * Mapper for call_cost tag
     */
    protected static final XmlParser.XmlMapper<Intent> CALL_COST_MAPPER = new XmlParser.XmlMapper<Intent>(2, TAG_CALL_COST) {
        // Unlike the balance mapper, this one puts the extra even when the text read is null.
        // CdrResponse getters return null in both cases.
        @Override
        public void map(XmlPullParser parser, Intent response) throws XmlPullParserException, IOException {
            String callCost = XmlUtils.xmlReadSimpleTextData(parser, TAG_CALL_COST);
            response.putExtra(GenericApiRequests.RESULT_CDR_CALL_COST, callCost);
        }
    };

    /**
     * Mapper for area tag
     */
    protected static final XmlParser.XmlMapper<Intent> AREA_MAPPER = new XmlParser.XmlMapper<Intent>(2, TAG_AREA) {
        @Override
        public void map(XmlPullParser parser, Intent response) throws XmlPullParserException, IOException {
            String callCost = XmlUtils.xmlReadSimpleTextData(parser, TAG_AREA);
            response.putExtra(GenericApiRequests.RESULT_CDR_AREA, callCost);
        }
    };

    public CdrTask(Context context, Intent request) {
        super(context, request);
        // Both mappers have to be registered here, before parsing, or their tags would be drained
        // unread.
        mParser.getRegistry().register(TAG_CALL_COST, CALL_COST_MAPPER);
        mParser.getRegistry().register(TAG_AREA, AREA_MAPPER);
    }

    @Override
    protected void processTask() throws Exception {
        final Intent request = getRequest();
        final Intent response = getResponse();
        // The action is set before any work so that error replies still map to CdrResponse in the
        // factory.
        response.setAction(GenericApiRequests.RESPONSE_CDR);

        // This call is outside the try block, so an exception here propagates out of processTask
        // instead of becoming an error response.
        final VendorAccount account = VendorConfig.getInstance(getContext()).getAccount();

        try {
            // collect request params
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("login", account.getRtuLogin()));
            params.add(new BasicNameValuePair("password", account.getRtuPassword()));
            params.add(new BasicNameValuePair("domain", account.getRtuDomain()));
            // CdrResponse.getNumber reads this same request extra back.
            params.add(new BasicNameValuePair("number", request.getStringExtra(GenericApiRequests.PARAM_CDR_NUMBER)));
            // The CDR lang and URL keys equal the balance ones, since both are built as PARAM_BASE
            // plus "lang" and "url", so one intent layout serves both tasks.
            params.add(new BasicNameValuePair("lang", request.getStringExtra(GenericApiRequests.PARAM_CDR_LANG)));
            // This produces "login=…&password=…&domain=…&number=…&lang=…", each value URL-encoded
            // as UTF-8.
            String query = URLEncodedUtils.format(params, "utf-8");

            // compose request url
            URI rootUri = URI.create(request.getStringExtra(GenericApiRequests.PARAM_CDR_URL));
            // Only the scheme, host, port and path of the supplied URL survive, and the query
            // built above replaces any query it had.
            URI requestUri = URIUtils.createURI(rootUri.getScheme(), rootUri.getHost(), rootUri.getPort(),
                rootUri.getPath(), query, null);

            // execute request
            HttpUriRequest httpRequest = new HttpGet(requestUri);
            HttpResponse httpResponse = executeHttpRequest(httpRequest);

            // A status other than 200 is recorded with the numeric status as the code string, for
            // example "503", and a null message.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                setErrorResponse(CommonApiRequests.ERROR_LAYER_APPLICATION,
                    String.valueOf(httpResponse.getStatusLine().getStatusCode()), null);
            } else {
                parseResponse(httpResponse.getEntity().getContent());
            }
        } catch (Exception e) {
            RtuLog.e("Exception while obtaining a cdr", e);
            // Any exception, such as a null URL extra or malformed XML, is reported as code "500"
            // with its message.
            setErrorResponse(CommonApiRequests.ERROR_LAYER_APPLICATION, "500", e.getMessage());
        }
    }

    @Override
    public void beforeTaskStart(ApiService.ServiceData serviceData) { }

    @Override
    public void afterTaskFinish(ApiService.ServiceData serviceData) { }
}
