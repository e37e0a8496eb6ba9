package ru.pelraro.util.log.logger.data;

/**
 * One part of {@link Data}: its text, how many lines it holds and the file offset after it.
 */
public class DataPart {
    private final long mLineCount;
    private final String mData;
    private final long mFilePointerOffset;

    public DataPart(long lineCount, String data, long filePointerOffset) {
        mLineCount = lineCount;
        mData = data;
        mFilePointerOffset = filePointerOffset;
    }

    public long getLineCount() {
        return mLineCount;
    }

    public String getData() {
        return mData;
    }

    public long getFilePointerOffset() {
        return mFilePointerOffset;
    }
}
