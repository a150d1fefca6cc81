package com.atlassian.jconnect.droid.service;

import java.io.File;

/**
 * Stand-in for JIRA Mobile Connect's feedback attachment: a file sent with a feedback; a
 * temporary one is deleted once the feedback holds its copy.
 */
public class FeedbackAttachment {

    private final File mFile;
    private final boolean mTemporary;

    public FeedbackAttachment(File file, boolean temporary) {
        mFile = file;
        mTemporary = temporary;
    }

    public File getFile() {
        return mFile;
    }

    public boolean isTemporary() {
        return mTemporary;
    }
}
