/*
 * Base for the HTTP tasks, giving them an XML parser that writes results straight into the task's
 * response intent. Subclasses register tag mappers on that parser in their constructors, fetch a
 * stream in processTask, and hand it to parseResponse.
 */
package ru.beldavo.rtuprototype.connection.generic;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.core.api.ApiTask;
import ru.beldavo.rtuprototype.core.api.XmlApiParser;

/**
 * Base ApiTask providing XML response parsing
 */
public abstract class GenericTask extends ApiTask {
    /**
     * Top-level data tag
     */
    protected static final String TAG_DATA = "data";

    /**
     * XML Response parser
     */
    protected final XmlApiParser mParser;

    protected GenericTask(Context context, Intent request) {
        // The default timeout is 30000 ms, which is 30 seconds.
        this(context, request, 30000L, TimeUnit.MILLISECONDS);
    }

    protected GenericTask(Context context, Intent request, long requestTimeout, TimeUnit requestTimeoutUnit) {
        super(context, request, requestTimeout, requestTimeoutUnit);
        // The parser is bound to the same response intent that processTask fills, so every
        // registered mapper puts its extras there.
        mParser = new GenericXmlApiParser(getResponse());
    }

    protected void parseResponse(InputStream is) throws IOException, XmlPullParserException {
        try {
            mParser.parse(is, "utf-8");
        } finally {
            try {
                is.close();
            } catch (Exception e) { /* no-op */ }
        }
    }
}
