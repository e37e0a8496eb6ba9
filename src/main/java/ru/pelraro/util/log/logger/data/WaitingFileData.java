/*
 * Reads the same file in place while it may still grow. Instead of trimming, it remembers the
 * pointer after each part, seeks there before the next read, and ends that part 102400 bytes
 * further on. More data exists while that pointer is below the current file length.
 */
package ru.pelraro.util.log.logger.data;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *
 * Класс для данных, когда файл с данными может в процессе читаться пополняться данными
 *
 */
public class WaitingFileData
        extends LogFileData
{
    private long mReadedOffset = 0;

    public WaitingFileData(final String filePath)
    {
        super(filePath);
    }

    public boolean hasMoreData()
    {
        final File logFile = new File(getFilePath());
        return mReadedOffset < logFile.length();
    }

    @Override
    protected void onPartReaded(final long offset) throws IOException
    {
        mReadedOffset = offset;
    }

    @Override
    protected void setOffset(final RandomAccessFile logFile) throws IOException
    {
        logFile.seek(mReadedOffset);
    }

    @Override
    protected long getPartEndPointer(final RandomAccessFile file)
    {
        // After a part that ends at 102800, the next part reads until the pointer reaches 205200.
        return getDataPartSize() + mReadedOffset;
    }
}
