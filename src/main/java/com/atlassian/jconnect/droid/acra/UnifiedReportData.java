/*
 * Collects an app report (timestamp, crash flag, package and version strings, summary, user
 * comment, ACRA crash properties and attached files) and stores it as one binary report file plus
 * a sibling ".crashdata" properties file. Callers build a report through the constructors, setters
 * and addFile methods and then call save. After save the object is frozen, and a report read back
 * with load or the File constructor is frozen in the same way. The binary layout is big-endian: a
 * long timestamp, a crash byte, five length-prefixed UTF-16 strings, an int file count, then each
 * file's name, length and raw bytes. InnerFileInputStream reads that file and gives each
 * attachment its own bounded window over the stored bytes, which the attachment getters hand out
 * in place of the original files.
 */
package com.atlassian.jconnect.droid.acra;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.acra.CrashReportData;
import org.acra.ReportField;
import org.apache.commons.io.FileUtils;

/**
 * Class to hold crash report data.
 */
public class UnifiedReportData
{
    
    /** Default debug output. */
    private static final boolean DEBUG = false;
    
    private static final String TAG = UnifiedReportData.class.getSimpleName();
    
    /** Byte value of <code>true</code>. */
    private static final byte TRUE = 1;
    
    /** Byte value of <code>false</code>. */
    private static final byte FALSE = 0;
    
    /** Maximum length of a string field. */
    private int MAX_STRING_LEN = 65535;
    
    /**
     * ACRA properties for the report. save stores them in "<report name>.crashdata" next to the
     * report file rather than in the binary stream, and clear replaces them with an empty
     * instance.
     */
    private CrashReportData mCrashData = new CrashReportData();
    
    /**
     * Attachments in add order. save writes them in this order and load rebuilds them in the same
     * order from the stored regions.
     */
    private ArrayList<FileBlock> mFiles = new ArrayList<UnifiedReportData.FileBlock>();
    
    /** Timestamp in UTC. */
    private long mTimestamp;
    
    /** Flag for crash reports. */
    private boolean mIsCrash;
    
    /**
     * Header strings. The setters store an empty string instead of null, but the constructors can
     * leave these fields null.
     */
    private String mPackageName;
    
    private String mVersionName;
    
    private String mVersionCode;
    
    private String mSummary;
    
    private String mComment;
    
    /**
     * Set by a successful save or load. Once true, every setter and addFile is ignored, and the
     * attachment getters read from the report file's stored regions instead of the original files.
     * Only clear resets it.
     */
    private boolean mAlreadySaved;
    
    /**
     * The report file that save wrote or load read. FileBlock positions are offsets into this
     * file. It stays null until then.
     */
    private File mReportDataFile;
    
    /**
     * Contructor.
     */
    public UnifiedReportData()
    {
        // clear leaves the package, version and summary fields null. They become empty strings
        // only through the setters or a save and load round trip.
        clear();
        // The timestamp is taken at construction, not at save, so a later save keeps this creation
        // time.
        mTimestamp = System.currentTimeMillis();
    }
    
    /**
     * Constructor.
     *
     * @param savedData - file with data to load.
     *
     * @throws IOException - on any read error.
     */
    public UnifiedReportData(File savedData) throws IOException
    {
        // Reads the binary report and its sibling .crashdata file. The result is already frozen as
        // if saved, so setters and addFile have no effect on it.
        load(savedData);
    }
    
    /**
     * Contructor.
     * 
     * @param data - ACRA crash report.
     */
    public UnifiedReportData(CrashReportData data)
    {
        clear();
        mTimestamp = System.currentTimeMillis();
        // A null report still yields an empty property set for getProperty to read from. The crash
        // flag is set either way.
        mCrashData = data == null ? new CrashReportData() : data;
        mIsCrash = true;
        if (data != null)
        {
            // Whatever getProperty returns, including null, is stored as is. save writes a null
            // field as an empty string.
            mPackageName = data.getProperty(ReportField.PACKAGE_NAME);
            mVersionName = data.getProperty(ReportField.APP_VERSION_NAME);
            mVersionCode = data.getProperty(ReportField.APP_VERSION_CODE);
        }
    }
    
    /**
     * @return the mReportDataFile
     */
    public File getReportDataFile()
    {
        return mReportDataFile;
    }
    
    /**
     * Will return true if it's an ACRA crash report.
     * 
     * @return the crash flag.
     */
    public boolean isCrash()
    {
        return mIsCrash;
    }
    
    /**
     * @return the package name.
     */
    public String getPackageName()
    {
        return mPackageName;
    }
    
    /**
     * @return the application version name.
     */
    public String getVersionName()
    {
        return mVersionName;
    }
    
    /**
     * @return the application version code.
     */
    public String getVersionCode()
    {
        return mVersionCode;
    }
    
    /**
     * @return the short message about the report.
     */
    public String getSummary()
    {
        return mSummary;
    }
    
    /**
     * @return the user comment.
     */
    public String getComment()
    {
        return mComment;
    }
    
    /**
     * @param key - an ACRA constant.
     * @return the value associated with the given key or <code>null</code>.
     */
    public String getProperty(ReportField key)
    {
        // Reads only from the ACRA properties. The package, version and other header fields are
        // not looked up here.
        return mCrashData.getProperty(key);
    }
    
    /**
     * @return an array of attached files.
     */
    public FileStream[] getFileStreams()
    {
        ArrayList<FileStream> files = new ArrayList<UnifiedReportData.FileStream>(mFiles.size());
        for (FileBlock f : mFiles)
        {
            try
            {
                // Saved or loaded: hand out the stream held in the block, which readFile opened
                // over this block's region of the report file. Otherwise a new buffered stream is
                // opened on the original file on every call.
                if (mAlreadySaved)
                {
                    files.add(new FileStream(f.name, f.inputStream, f.file, f.isTemporary));
                }
                else
                {
                    files.add(new FileStream(f.name,
                            new BufferedInputStream(new FileInputStream(f.file)), f.file,
                            f.isTemporary));
                }
            }
            catch (Exception e)
            {
                // A file that cannot be opened is logged and left out, so the array can be shorter
                // than the number of attachments.
                loge(TAG, "Can't prepare file for sending", e);
            }
        }
        return files.toArray(new FileStream[files.size()]);
    }
    
    /**
     * @return an array of attached files.
     */
    public FilePartBody[] getFileBodies()
    {
        // Describes each attachment as a path plus an offset and length instead of an open stream.
        ArrayList<FilePartBody> files = new ArrayList<FilePartBody>(mFiles.size());
        for (FileBlock f : mFiles)
        {
            try
            {
                if (mAlreadySaved)
                {
                    // Saved or loaded: the body points into the report file at the block's stored
                    // offset and length. For example, position 47 and length 10 select bytes 47 to
                    // 56.
                    files.add(new FilePartBody(mReportDataFile.getAbsolutePath(), f.position,
                            f.length, null, f.name));
                }
                else
                {
                    // Otherwise the body uses the original file from offset 0 with length -1, the
                    // same pair InnerFileInputStream uses for an unbounded read.
                    files.add(new FilePartBody(f.file.getAbsolutePath(), 0, -1, null, f.name));
                }
            }
            catch (Exception e)
            {
                loge(TAG, "Can't prepare file for sending", e);
            }
        }
        return files.toArray(new FilePartBody[files.size()]);
    }
    
    private static void loge(String tag, String string, Exception e) {
	}
    
	/**
     * @return an array of attached files (in a form of string).
     */
    PretendFileBody[] getFiles()
    {
        ArrayList<PretendFileBody> files = new ArrayList<PretendFileBody>(mFiles.size());
        for (FileBlock f : mFiles)
        {
            InputStream is = null;
            try
            {
                // A bounded InnerFileInputStream stops at the attachment's end even though the
                // report file continues past it.
                if (mAlreadySaved)
                {
                    is = new InnerFileInputStream(mReportDataFile, f.position, f.length);
                }
                else
                {
                    is = new BufferedInputStream(new FileInputStream(f.file));
                }
                StringBuffer body = new StringBuffer("");
                int c;
                while ((c = is.read()) != -1)
                {
                    // Each byte becomes one char of value 0 to 255, so the text maps bytes one to
                    // one without decoding any character set. Byte 0xE9 becomes the char with code
                    // 0xE9.
                    body.append((char) c);
                }
                files.add(new PretendFileBody(f.name, body.toString()));
            }
            catch (Exception e)
            {
                loge(TAG, "Can't prepare file for sending", e);
            }
            finally
            {
                try
                {
                    is.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        return files.toArray(new PretendFileBody[files.size()]);
    }
    
    /**
     * @param isCrash the crash flag.
     */
    public void setCrash(boolean isCrash)
    {
        // All setters become no-ops once the report is saved or loaded, so the in-memory header
        // keeps matching what is on disk.
        if (!mAlreadySaved)
        {
            mIsCrash = isCrash;
        }
    }
    
    /**
     * @param packageName the package name.
     */
    public void setPackageName(String packageName)
    {
        if (!mAlreadySaved)
        {
            // Null is stored as an empty string, here and in the other text setters.
            if (packageName == null)
            {
                mPackageName = "";
            }
            else
            {
                mPackageName = packageName;
            }
        }
    }
    
    /**
     * @param versionName the application version name.
     */
    public void setVersionName(String versionName)
    {
        if (!mAlreadySaved)
        {
            if (versionName == null)
            {
                mVersionName = "";
            }
            else
            {
                mVersionName = versionName;
            }
        }
    }
    
    /**
     * @param versionCode the application version code.
     */
    public void setVersionCode(String versionCode)
    {
        if (!mAlreadySaved)
        {
            if (versionCode == null)
            {
                // The version code alone defaults to "-1" rather than an empty string when null.
                mVersionCode = "-1";
            }
            else
            {
                mVersionCode = versionCode;
            }
        }
    }
    
    /**
     * @param summary the short message about the report.
     */
    public void setSummary(String summary)
    {
        if (!mAlreadySaved)
        {
            if (summary == null)
            {
                mSummary = "";
            }
            else
            {
                mSummary = summary;
            }
        }
    }
    
    /**
     * @param comment the user comment.
     */
    public void setComment(String comment)
    {
        if (!mAlreadySaved)
        {
            if (comment == null)
            {
                mComment = "";
            }
            else
            {
                mComment = comment;
            }
        }
    }
    
    /**
     * Add all files from the directory and it's subdirectories.
     * 
     * @param dir - the directory to scan.
     * @return the success flag.
     */
    public boolean addFiles(File dir)
    {
        if (dir == null || mAlreadySaved)
        {
            return false;
        }
        // listFiles returns null when dir is not a directory or cannot be read, which is reported
        // as failure.
        File[] files = dir.listFiles();
        if (files == null)
        {
            return false;
        }
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isDirectory())
            {
                // Recursion into subdirectories ignores the nested result, so the outer call
                // returns true even when some entries were rejected.
                addFiles(files[i]);
            }
            else
            {
                addFile(files[i]);
            }
        }
        return true;
    }
    
    /**
     * Add the file with auto-generated name.
     * 
     * @param file - the file to add.
     * @return the success flag.
     */
    public boolean addFile(File file)
    {
        return addFile(null, file);
    }
    
    /**
     * Add the file with given name.
     * 
     * @param name - the file name.
     * @param file - the file to add.
     * @return the success flag.
     */
    public boolean addFile(String name, File file)
    {
        return addFile(name, file, false);
    }
    
    /**
     * Add the file with given name and sets the file flag that indicates whether the file should be deleted
     * when data is sent. In this case may be more convenient to use {@link FileUtils#deleteQuietly} method
     * in finally block to delete the file if it exists.
     * 
     * @param name - the file name.
     * @param file - the file to add.
     * @param isTemporary - is a flag that indicates whether the file should be deleted when data is send.
     * @return the success flag.
     */
    public boolean addFile(String name, File file, boolean isTemporary)
    {
        if (file == null || mAlreadySaved || file.isDirectory())
        {
            return false;
        }
        FileBlock fb = new FileBlock();
        fb.name = name == null ? file.getParent() + "_" + file.getName() : name;
        fb.file = file;
        // The length captured here is not what gets saved. writeFile re-reads file.length() when
        // saving, so a file that grows afterwards is saved at its new size.
        fb.length = file.length();
        // The temporary flag is not written to the report, so blocks rebuilt by load always have
        // it false.
        fb.isTemporary = isTemporary;
        mFiles.add(fb);
        return true;
    }
    
    /**
     * Saves the data into the given file. Either saves, or does nothing. File can only be saved once.
     * Further data load is allowed.
     * 
     * @param file - the data file.
     * @throws IOException on any write error.
     * @return whether the report was saved succefully
     */
    public boolean save(File file) throws IOException
    {
        boolean saveSuccessful = false;
        if (!mAlreadySaved)
        {
            // The report file is opened first and is closed in the outer finally whatever happens
            // inside.
            OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
            try
            {
                try
                {
                    // Re-using file's name to create crash data
                    OutputStream ds = null;
                    try
                    {
                        // Crash properties go to a sibling named after the report file, so
                        // report.bin gets report.bin.crashdata. load looks for the same name.
                        ds = new FileOutputStream(new File(file.getParentFile(), file.getName()
                                + ".crashdata"));
                        mCrashData.store(ds, "");
                    }
                    finally
                    {
                        if (ds != null)
                        {
                            try
                            {
                                ds.flush();
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                ds.close();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }
                    
                    // The field order here is the file format. load reads in exactly this order,
                    // so any change must be made in both places.
                    writeLong(os, mTimestamp);
                    writeByte(os, mIsCrash ? TRUE : FALSE);
                    writeString(os, mPackageName);
                    writeString(os, mVersionName);
                    writeString(os, mVersionCode);
                    writeString(os, mSummary);
                    writeString(os, mComment);
                    writeInt(os, mFiles.size());
                    for (FileBlock fb : mFiles)
                    {
                        writeFile(os, fb);
                    }
                }
                catch (Exception e)
                {
                    // Any failure, including a size mismatch from writeFile, surfaces as
                    // IOException and leaves mAlreadySaved false, so save may be called again.
                    throw new IOException("Can't save report", e);
                }
            }
            finally
            {
                os.flush();
                os.close();
            }
            // Reached only after every byte is written and the stream is closed. From here on, the
            // stored regions, not the original files, back the attachment getters.
            mAlreadySaved = true;
            mReportDataFile = file;
            saveSuccessful = true;
        }
        return saveSuccessful;
    }
    
    /**
     * Loads data from the given file.
     * 
     * @param file - the data file.
     * @throws IOException - on read errors.
     */
    public void load(File file) throws IOException
    {
        // Clearing first means that loading over an existing object drops its earlier attachments
        // and closes their open streams.
        clear();
        // The outer stream reads the whole file (offset 0, no length limit), so its stream
        // position equals the absolute file offset that readFile records.
        InnerFileInputStream is = new InnerFileInputStream(file);
        try
        {
            // Using file name as a base to search crash data
            InputStream fis = null;
            try
            {
                File cdFile = new File(file.getParentFile(), file.getName() + ".crashdata");
                fis = new FileInputStream(cdFile);
                mCrashData.load(fis);
            }
            catch (Exception e)
            {
                // A missing or unreadable .crashdata file is tolerated. The report still loads
                // with whatever properties were read before the failure, possibly none.
                loge(TAG, "Can't load crashdata file: " + mCrashData.toString(), e);
            }
            finally
            {
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            try
            {
                mTimestamp = readLong(is);
                mIsCrash = (readByte(is) != FALSE);
                mPackageName = readString(is);
                mVersionName = readString(is);
                mVersionCode = readString(is);
                mSummary = readString(is);
                mComment = readString(is);
                int filesCount = readInt(is);
                for (int i = 0; i < filesCount; i++)
                {
                    mFiles.add(readFile(is));
                }
            }
            catch (Exception e)
            {
                // On a bad header or file entry everything is reset before the error is rethrown,
                // including streams already opened for earlier entries.
                clear();
                throw new IOException("Can't load report", e);
            }
            // A loaded report is frozen like a saved one, so setters and addFile are ignored.
            mAlreadySaved = true;
            mReportDataFile = file;
        }
        finally
        {
            try
            {
                // Only the outer stream is closed. Each FileBlock keeps its own open stream until
                // clear.
                is.close();
            }
            catch (Exception e)
            {
            }
        }
    }
    
    // ---------------------------------------------
    
    public static class FileStream
    {
        /** File name. */
        public final String name;
        /** Stream to read data. */
        public final InputStream stream;
        
        /**
         * The backing file, used only by deleteIfTemporary. It is null for streams built from
         * loaded blocks, because readFile sets no file.
         */
        private final File mFile;
        
        private final boolean mIsTemporary;
        
        /**
         * @param name - file name.
         * @param stream - stream to read data.
         */
        FileStream(String name, InputStream stream)
        {
            // No backing file, so deleteIfTemporary on such an instance always returns false.
            this(name, stream, null, false);
        }
        
        FileStream(String name, InputStream stream, File file, boolean isTemporary)
        {
            this.name = name;
            this.stream = stream;
            mFile = file;
            mIsTemporary = isTemporary;
        }
        
        public boolean deleteIfTemporary()
        {
            // Deletes only when a backing file exists and was added as temporary.
            // FileUtils.deleteQuietly swallows errors and returns whether the file was removed.
            return mFile != null && mIsTemporary ? FileUtils.deleteQuietly(mFile) : false;
        }
        
    }
    
    /**
     * One attachment. Before saving, file and length describe the original file. After load,
     * position and length locate its bytes inside the report file, inputStream reads that region,
     * and file stays null.
     */
    private static class FileBlock
    {
        public String name;
        public long length;
        public long position;
        public File file;
        public InputStream inputStream;
        public boolean isTemporary;
    }
    
    /**
     * A FileInputStream that reads a window of a file. It skips to a start offset, optionally
     * stops after a byte limit, and serves reads from its own buffer. The stream position counts
     * bytes handed to the caller from the window start, and the limit is enforced whenever the
     * buffer is refilled.
     */
    public static class InnerFileInputStream extends FileInputStream
    {
        
        /** Default buffer size. */
        public static final int DEFAULT_BUFFER_SIZE = 8192;
        
        /**
         * Bytes delivered to the caller since the window start. It is compared against mLength to
         * find the end of the window.
         */
        private long mPos;
        
        /**
         * The window size in bytes, or -1 for no limit, in which case reading goes to the end of
         * the file.
         */
        private long mLength;
        
        private volatile byte mBuff[];
        
        /**
         * Index of the next unread byte in mBuff. The buffer is empty when this equals mBuffLen.
         */
        private int mBuffPos;
        
        private int mBuffLen;
        
        private File mFile;
        
        /**
         * 
         * @param file The file to open for reading.
         * @throws IOException - on any read error.
         */
        public InnerFileInputStream(File file) throws IOException
        {
            this(file, 0, -1);
        }
        
        /**
         * 
         * @param file The file to open for reading.
         * @param position The file position to begin reading from.
         * @param length Maximum length of data.
         * @throws IOException - on any read error.
         */
        public InnerFileInputStream(File file, long position, long length) throws IOException
        {
            this(file, position, length, DEFAULT_BUFFER_SIZE);
        }
        
        /**
         * 
         * @param file The file to open for reading.
         * @param position The file position to begin reading from.
         * @param length Maximum length of data.
         * @param bufSize Size of the read buffer.
         * @throws IOException - on any read error.
         */
        public InnerFileInputStream(File file, long position, long length, int bufSize)
                throws IOException
        {
            // The start offset is skipped on the raw FileInputStream before any buffering, so mPos
            // can start at zero for the window.
            super(file);
            mPos = 0;
            mLength = -1;
            super.skip(position);
            mFile = file;
            
            mPos = 0;
            mBuff = new byte[bufSize];
            mBuffPos = 0;
            mBuffLen = 0;
            mLength = length;
            // Prefills the buffer on construction, so opening the stream already reads up to
            // bufSize bytes. readFile opens one such stream per attachment during load.
            populateBuffer();
        }
        
        public long getFilePosition() throws IOException
        {
            // The underlying channel position runs ahead of getStreamPosition by the start offset
            // plus the unread buffered bytes. With offset 100, a full 8192-byte prefill and 10
            // bytes read, this returns 8292 while the stream position is 10.
            return getChannel().position();
        }
        
        public long getStreamPosition()
        {
            // For a stream opened at offset 0 this is also the absolute file offset, which
            // readFile relies on.
            return mPos;
        }
        
        public File getFile()
        {
            return mFile;
        }
        
        @Override
        public int available() throws IOException
        {
            // Buffered bytes are reported first. Only when the buffer is empty is the OS count
            // consulted, capped by what remains of the window.
            int bRes = availableInBuffer(-1);
            if (bRes <= 0)
            {
                bRes = Math.min(super.available(), availableInStream(Integer.MAX_VALUE));
            }
            
            return bRes;
        }
        
        @Override
        public int read() throws IOException
        {
            // -1 signals the window end or the end of the file. Only a delivered byte advances
            // mPos.
            int bRes = bufferRead();
            
            if (bRes >= 0)
            {
                mPos++;
            }
            
            return bRes;
        }
        
        @Override
        public int read(byte[] abData) throws IOException
        {
            return read(abData, 0, abData.length);
        }
        
        @Override
        public int read(byte[] abData, int offset, int length) throws IOException
        {
            // Copies from the buffer only, so one call returns at most the bytes currently
            // buffered, and callers must loop for more.
            int bRes = length == 0 ? -1 : bufferRead(abData, offset, length);
            if (length != 0)
            {
                logd(TAG, "> " + mPos + " => " + bRes + " byte(s)");
            }
            
            if (bRes >= 0)
            {
                mPos += bRes;
            }
            
            return bRes;
        }
        
        @Override
        public long skip(long byteCount) throws IOException
        {
            long lRes = 0;
            if (byteCount < 0)
            {
                throw new IOException("byteCount < 0: " + byteCount);
            }
            if (byteCount > Integer.MAX_VALUE)
            {
                byteCount = Integer.MAX_VALUE;
            }
            
            logd(TAG, "skipping " + byteCount + " byte(s) at " + mPos);
            // Bytes still in the buffer are skipped first. For example, with 100 buffered and a
            // request of 300, the buffer is discarded (100 bytes) and the file is then asked to
            // skip the remaining 200.
            int iBuffOrder = availableInBuffer(0);
            if (iBuffOrder > byteCount)
            {
                iBuffOrder = (int) byteCount;
                mBuffPos += iBuffOrder;
            }
            else
            {
                // the whole buffered remainder is discarded and counted as skipped
                mBuffPos = 0;
                mBuffLen = 0;
            }
            lRes += iBuffOrder;
            mPos += iBuffOrder;
            
            long lSkip = byteCount - iBuffOrder;
            // Bounded windows cap the file-level skip at what is left, so a 500-byte window at
            // position 450 skips at most 50 more. For an unbounded window availableInStream
            // returns lSkip unchanged.
            lSkip = Math.min(lSkip, availableInStream((int) lSkip));
            // super.skip moves the file pointer directly. The buffer is already empty at this
            // point, so the next read refills from the new place.
            lSkip = super.skip(lSkip);
            
            mPos += lSkip;
            logd(TAG, "new position is " + mPos);
            
            lRes += lSkip;
            
            return lRes;
        }
        
        private boolean populateBuffer() throws IOException
        {
            // Refills only when every buffered byte is consumed. The request is limited by
            // available(), which at that moment is the smaller of the OS count and the window
            // remainder, so reads never cross the window end.
            boolean bRes = true;
            if (bufferIsEmpty())
            {
                int iOrder = Math.min(mBuff.length, available());
                mBuffLen = super.read(mBuff, 0, iOrder);
                logd(TAG, "populating buffer (requested: " + iOrder + ", written: " + mBuffLen
                        + ")");
                mBuffPos = 0;
                // Zero or -1 from the read, including a zero-byte request at the window end, means
                // no data. The method then returns false and callers report end of stream.
                if (mBuffLen <= 0)
                {
                    mBuffLen = 0;
                    bRes = false;
                }
            }
            return bRes;
        }
        
        private int bufferRead() throws IOException
        {
            if (!populateBuffer())
            {
                return -1;
            }
            // Masking turns the signed byte into 0 to 255, so a data byte of 0xFF is not confused
            // with the -1 end marker.
            int iRes = mBuff[mBuffPos] & 255;
            mBuffPos++;
            return iRes;
        }
        
        private int bufferRead(byte[] abData, int offset, int length) throws IOException
        {
            if (!populateBuffer())
            {
                return -1;
            }
            int iBytesCountToRead = Math.min(availableInBuffer(0), length);
            System.arraycopy(mBuff, mBuffPos, abData, offset, iBytesCountToRead);
            mBuffPos += iBytesCountToRead;
            return iBytesCountToRead;
        }
        
        private int availableInStream(int remaining)
        {
            // Unbounded windows return the caller's value unchanged. Bounded ones ignore it and
            // return the bytes left, capped at Integer.MAX_VALUE.
            if (mLength >= 0)
            {
                long lRemaining = mLength - mPos;
                remaining = lRemaining > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) lRemaining;
            }
            return remaining;
        }
        
        private int availableInBuffer(int defVal)
        {
            return mBuffLen - mBuffPos >= 0 ? mBuffLen - mBuffPos : defVal;
        }
        
        private boolean bufferIsEmpty()
        {
            return availableInBuffer(0) == 0;
        }
        
    }
    
    /**
     * Resets the flags, comment, attachments and crash properties. The timestamp, package, version
     * and summary fields are left untouched.
     */
    private void clear()
    {
        mAlreadySaved = false;
        mReportDataFile = null;
        mIsCrash = false;
        mComment = "";
        for (FileBlock fb : mFiles)
        {
            fb.name = null;
            fb.file = null;
            // Only blocks built by load hold a stream. Closing it releases the file handle opened
            // on the report file.
            if (fb.inputStream != null)
            {
                try
                {
                    fb.inputStream.close();
                }
                catch (Exception e)
                {
                }
                finally
                {
                    fb.inputStream = null;
                }
            }
        }
        mFiles.clear();
        mCrashData = new CrashReportData();
    }
    
    /**
     * Reads one attachment header, records where its bytes start, opens a separate window stream
     * over those bytes and skips the outer stream past them. For example, with all five header
     * strings empty (8+1+20+4 = 33 bytes), a first file named "a" (4+2 bytes) and its 8-byte
     * length, the data starts at offset 47.
     */
    private FileBlock readFile(InnerFileInputStream is) throws IOException
    {
        FileBlock fb = new FileBlock();
        fb.name = readString(is);
        fb.length = readLong(is);
        fb.position = is.getStreamPosition();
        logd(TAG, "found a file at " + fb.position + ", length: " + fb.length + ", name: " + fb.name);
        fb.inputStream = new InnerFileInputStream(is.getFile(), fb.position, fb.length);
        // Skipping keeps the outer stream aligned on the next entry, and nothing is copied into
        // memory.
        is.skip(fb.length);
        return fb;
    }
    
	private static void logd(String tag, String string) {
	}
	
    private byte readByte(InnerFileInputStream is) throws IOException
    {
        int b = is.read();
        if (b == -1)
        {
            throw new IOException("Can't read byte, EOF");
        }
        return (byte) b;
    }
    
    /**
     * Rebuilds a big-endian long, most significant byte first, matching writeLong. The bytes 00 00
     * 00 00 00 00 01 02 give 258.
     */
    private long readLong(InnerFileInputStream is) throws IOException
    {
        long num = 0;
        for (int i = 0; i < (Long.SIZE / Byte.SIZE); i++)
        {
            int ch = is.read();
            if (ch == -1)
            {
                throw new IOException("Can't read long, EOF is at the pos: " + i);
            }
            num <<= Byte.SIZE;
            num |= ((long) (ch & 0x000000FF));
        }
        return num;
    }
    
    /**
     * Uses the same big-endian scheme as readLong over four bytes, matching writeInt.
     */
    private int readInt(InnerFileInputStream is) throws IOException
    {
        int num = 0;
        for (int i = 0; i < (Integer.SIZE / Byte.SIZE); i++)
        {
            int ch = is.read();
            if (ch == -1)
            {
                throw new IOException("Can't read int, EOF is at the pos: " + i);
            }
            num <<= Byte.SIZE;
            num |= ch & 0x000000FF;
        }
        return num;
    }
    
    /**
     * Reads one UTF-16 code unit, high byte first. The bytes 00 48 give 'H'.
     */
    private char readChar(InnerFileInputStream is) throws IOException
    {
        char c = 0;
        for (int i = 0; i < (Character.SIZE / Byte.SIZE); i++)
        {
            int ch = is.read();
            if (ch == -1)
            {
                throw new IOException("Can't read char, EOF is at the pos: " + i);
            }
            c <<= Byte.SIZE;
            c = (char) (c | (ch & 0x000000FF));
        }
        return c;
    }
    
    private String readString(InnerFileInputStream is) throws IOException
    {
        int len = readInt(is);
        // Lengths above MAX_STRING_LEN are rejected before any chars are read.
        if (len > MAX_STRING_LEN)
        {
            throw new IOException("String length " + len + " exceeds maximum of " + MAX_STRING_LEN);
        }
        StringBuilder s = new StringBuilder(len);
        for (int i = 0; i < len; i++)
        {
            s.append(readChar(is));
        }
        return s.toString();
    }
    
    /**
     * Each entry is laid out as name, length and raw bytes. The length comes from the file as it
     * is now, not from the block.
     */
    private void writeFile(OutputStream os, FileBlock fb) throws IOException
    {
        long currLen = 0;
        
        writeString(os, fb.name);
        long totalLen = fb.file.length();
        writeLong(os, totalLen);
        
        InputStream is = new BufferedInputStream(new FileInputStream(fb.file));
        try
        {
            byte[] buff = new byte[1024];
            int bytes = 0;
            while ((bytes = is.read(buff)) != -1)
            {
                currLen += bytes;
                os.write(buff, 0, bytes);
            }
            // A file that changed size during the copy is reported as an error after its bytes are
            // written, and save then throws.
            if (currLen != totalLen)
            {
                throw new IOException("File size mismatch: written " + currLen + " of " + totalLen
                        + " bytes");
            }
        }
        finally
        {
            // The output is flushed but left open for the caller, which writes the next entry.
            // Only the input is closed here.
            try
            {
                os.flush();
            }
            catch (Exception e)
            {
            }
            try
            {
                is.close();
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * Writes the low eight bits. The crash flag is written as 1 or 0.
     */
    private void writeByte(OutputStream os, byte b) throws IOException
    {
        os.write(b);
    }
    
    private void writeLong(OutputStream os, long num) throws IOException
    {
        for (int i = 0; i < (Long.SIZE / Byte.SIZE); i++)
        {
            // Shifts by 56, 48, down to 0 bits, so the bytes go out most significant first. 258 is
            // written as 00 00 00 00 00 00 01 02.
            os.write(((int) (num >> (7 - i) * 8)) & 0x000000FF);
        }
    }
    
    private void writeInt(OutputStream os, int num) throws IOException
    {
        for (int i = 0; i < (Integer.SIZE / Byte.SIZE); i++)
        {
            // Writes four bytes, most significant first, so 2 is written as 00 00 00 02.
            os.write(((int) (num >> (3 - i) * 8)) & 0x000000FF);
        }
    }
    
    private void writeChar(OutputStream os, char c) throws IOException
    {
        for (int i = 0; i < (Character.SIZE / Byte.SIZE); i++)
        {
            // Writes the high byte then the low byte of the UTF-16 unit, so 'H' is written as 00
            // 48.
            os.write(((int) (c >> (1 - i) * 8)) & 0x000000FF);
        }
    }
    
    private void writeString(OutputStream os, String s) throws IOException
    {
        int len = 0;
        // A null string is written with length 0, so it loads back as an empty string.
        if (s != null)
        {
            len = s.length();
        }
        writeInt(os, len);
        // The length counts UTF-16 units, so "Hi" is written as 00 00 00 02 00 48 00 69.
        for (int i = 0; i < len; i++)
        {
            writeChar(os, s.charAt(i));
        }
    }
    
}
