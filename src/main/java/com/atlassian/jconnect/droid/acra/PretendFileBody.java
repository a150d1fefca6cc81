package com.atlassian.jconnect.droid.acra;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.content.StringBody;

/**
 * PretendFileBody sends a string as a file part. The string holds one char per byte (0-255), as
 * UnifiedReportData reads attachments, so ISO-8859-1 writes back the original bytes.
 */
public class PretendFileBody extends StringBody {

    private final String mFilename;

    public PretendFileBody(String filename, String body) throws UnsupportedEncodingException {
        super(body, "application/octet-stream", Charset.forName("ISO-8859-1"));
        mFilename = filename;
    }

    @Override
    public String getFilename() {
        return mFilename;
    }
}
