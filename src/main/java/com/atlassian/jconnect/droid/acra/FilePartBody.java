package com.atlassian.jconnect.droid.acra;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.james.mime4j.MimeException;

/**
 * FilePartBody represents a part of some file, given by an offset and a length.
 */
public class FilePartBody extends AbstractContentBody {

    private File mFile;
    private String mFilename;

    private long mOffset;
    private long mLength;

    /**
     * Constructs a new body over the whole file. A <code>null</code> mime-type defaults to
     * <code>application/octet-stream</code>.
     * 
     * @param fileName
     *            path of the file
     */
    public FilePartBody(String fileName, String mimeType) {
        // Offset 0 and length -1 select the whole file.
        this(fileName, 0, -1, mimeType);
    }

    /**
     * Constructs a new body. A <code>null</code> mime-type defaults to
     * <code>application/octet-stream</code>.
     * 
     * @param fileName
     *            path of the file
     * @param offset
     *            input offset, negative values mean 0
     * @param length
     *            reading length, negative values mean the file length
     */
    public FilePartBody(String fileName, long offset, long length, String mimeType) {
        this(fileName, offset, length, mimeType, null);
    }

    /**
     * Constructs a new body. A <code>null</code> mime-type defaults to
     * <code>application/octet-stream</code>.
     * 
     * @param fileName
     *            path of the file
     * @param offset
     *            input offset, negative values mean 0
     * @param length
     *            reading length, negative values mean the file length
     * @param usedFileName
     *            file name to report instead of the name of the file, if not empty
     */
    public FilePartBody(String fileName, long offset, long length, String mimeType, String usedFileName) {
        super(mimeType == null ? "application/octet-stream" : mimeType);
        mFile = new File(fileName);

        mOffset = offset >= 0 ? offset : 0;
        // A negative length becomes the file size measured now, so bytes the file gains later are
        // not sent. A missing file measures 0.
        mLength = length >= 0 ? length : mFile.length();

        if (usedFileName == null || usedFileName.isEmpty()) {
            mFilename = mFile.getName();
        } else {
            // Only the last path segment is kept, so "logs/crash.txt" is reported as "crash.txt".
            mFilename = new File(usedFileName).getName();
        }
    }

    @Override
    public String getCharset() {
        // There is no charset because the body is sent as raw binary.
        return null;
    }

    @Override
    public long getContentLength() {
        // This is the length fixed in the constructor. The file is not measured again here.
        return mLength;
    }

    @Override
    public String getFilename() {
        return mFilename;
    }

    @Override
    public String getTransferEncoding() {
        return "binary";
    }

    @Override
    public void writeTo(final OutputStream out, int mode) throws IOException, MimeException {
        if (out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        UnifiedReportData.InnerFileInputStream ism = null;
        try {
            ism = new UnifiedReportData.InnerFileInputStream(mFile, mOffset, mLength);
            byte[] buf = new byte[4096];
            int len = 0;
            while ((len = ism.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } finally {
            // The stream is closed even when a read or a write throws.
            if (ism != null) {
                ism.close();
            }
        }
    }

}
