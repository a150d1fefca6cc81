/*
 * Base for RTU API tasks. On construction it copies the common login, password, domain and server
 * address extras from the request Intent and replaces missing ones with empty strings. It also
 * attaches an RtuXmlApiParser that writes into the task's response Intent. Subclasses call
 * parseResponse with a socket stream and read credentials through the getters.
 */
package ru.beldavo.rtuprototype.connection.rtu;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.auth.vendor.VendorAccount;
import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.core.api.ApiTask;
import ru.beldavo.rtuprototype.core.api.XmlApiParser;

/**
 * {@link ApiTask} which is adjusted for usage with RTU.
 */
public abstract class RtuTask extends ApiTask {

    /**
     * Name of the root element that RtuXmlApiParser requires before it parses children.
     */
    protected static final String TAG_ROOT = "Root";
    protected static final String TAG_COMMAND = "command";

    /**
     * Field initializers run after the ApiTask constructor returns, so getResponse() is called on
     * an already constructed superclass; the parser fills that Intent.
     */
    protected final XmlApiParser mParser = new RtuXmlApiParser(getResponse());

    private String mRtuLogin;
    private String mRtuPassword;
    private String mRtuDomain;
    private String mRtuServerAddr;

    protected RtuTask(Context context, Intent apiRequestIntent) {
        // The default limit is 15 * 2 * 1000 = 30000 milliseconds, which is thirty seconds.
        this(context, apiRequestIntent, 15 * 2 * 1000, TimeUnit.MILLISECONDS);
    }

    protected RtuTask(Context context, Intent apiRequestIntent, long maxExecutionTime, TimeUnit maxExecutionTimeUnit) {
        super(context, apiRequestIntent, maxExecutionTime, maxExecutionTimeUnit);

        mRtuLogin = apiRequestIntent.getStringExtra(RtuApiRequests.PARAM_COMMON_RTU_LOGIN);
        mRtuPassword = apiRequestIntent.getStringExtra(RtuApiRequests.PARAM_COMMON_RTU_PASSWORD);
        mRtuDomain = apiRequestIntent.getStringExtra(RtuApiRequests.PARAM_COMMON_RTU_DOMAIN);
        mRtuServerAddr = apiRequestIntent.getStringExtra(RtuApiRequests.PARAM_COMMON_RTU_SERVER_ADDRESS);

        // Null becomes empty so the @NonNull getters below never return null.
        if (mRtuLogin == null) {
            mRtuLogin = "";
        }
        if (mRtuPassword == null) {
            mRtuPassword = "";
        }
        if (mRtuDomain == null) {
            mRtuDomain = "";
        }
        if (mRtuServerAddr == null) {
            mRtuServerAddr = "";
        }
    }

    /**
     * Parses XML from provided stream to {@link #getResponse()} and closes the stream.
     */
    protected void parseResponse(InputStream socketInputStream) throws IOException, XmlPullParserException {
        try {
            mParser.parse(socketInputStream, "utf-8");
        }
        finally {
            // Close errors are swallowed so they cannot replace an exception thrown by parse.
            try {
                socketInputStream.close();
            }
            catch (Exception ignored) {

            }
        }

    }

    protected VendorAccount getVendorAccount() {
        return getVendorAccount(VendorAccount.class);
    }

    @SuppressWarnings("unchecked")
    protected <T extends VendorAccount> T getVendorAccount(Class<T> clazz) {
        // The cast is unchecked because of erasure, so a wrong account type surfaces as a
        // ClassCastException where the caller uses the result as T.
        T vendorAccount = (T) VendorConfig.getInstance(getContext()).getAccount();

        return vendorAccount;
    }

    @NonNull
    protected final String getRtuLogin() {
        return mRtuLogin;
    }

    @NonNull
    protected final String getRtuPassword() {
        return mRtuPassword;
    }

    @NonNull
    protected final String getRtuDomain() {
        return mRtuDomain;
    }

    @NonNull
    protected final String getRtuServerAddr() {
        return mRtuServerAddr;
    }
}
