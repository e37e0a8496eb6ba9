/*
 * Reads a log file in parts of about 100 KiB of whole lines, and after each part removes the bytes
 * read from the front of the file, so the file itself holds the unsent data. getNextDataPart reads
 * from the position set by setOffset until the pointer reaches getPartEndPointer, then passes the
 * reached pointer to onPartReaded. Subclasses override these three hooks to read in place instead.
 * hasMoreData stays true while the file is not empty.
 */
package ru.pelraro.util.log.logger.data;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * класс для формирования данных из файла
 *
 *
 */
public class LogFileData
        implements Data
{
    private String mFilePath;

    /**
     * 100 * 1024 = 102400 bytes per part.
     */
    private final long mDataPartSize = 100 * 1024L;

    /**
     * Конструктор класса
     *
     * @param filePath путь к файлу с именем
     */
    public LogFileData(final String filePath)
    {
        mFilePath = filePath;
    }

    protected String getFilePath()
    {
        return mFilePath;
    }

    protected long getDataPartSize()
    {
        return mDataPartSize;
    }

    public DataPart getNextDataPart()
    {
        DataPart part = null;
        try {
            // On an I/O error the stack trace is printed and null is returned instead of a part.
            part = readLogFilePart(mFilePath);
            onPartReaded(part.getFilePointerOffset());
            Log.d(LogFileData.class.toString(), mFilePath + " lineCount="+part.getLineCount());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return part;
    }

    protected void onPartReaded(final long offset) throws IOException
    {
        trimFile(offset);
    }

    /**
     * обрезаем читаный файл до порции offset
     */
    private void trimFile(final long offset) throws IOException
    {
        // An offset of 0 means nothing was read, so the file is left unchanged.
        if (offset > 0) {
            final File tempFile = new File(mFilePath + "_tmp");
            copyFile(new File(mFilePath), offset, tempFile);
            // The temporary file holds the bytes from offset to the end, and renaming it over the
            // log file makes it the new log. For example, a 150000-byte file read to 102450
            // becomes a 47550-byte file.
            tempFile.renameTo(new File(mFilePath));
        }
    }

    public boolean hasMoreData()
    {
        final File logFile = new File(mFilePath);
        return logFile.length() > 0;
    }

    protected void addLineToResult(final StringBuilder result, final String line)
    {
        result.append(line);
        result.append(System.getProperty("line.separator"));
    }

    private DataPart readLogFilePart(final String filePath)
            throws IOException
    {
        RandomAccessFile logFile = null;
        try {
            // Mode "rw" creates the file if it is missing rather than failing.
            logFile = new RandomAccessFile(filePath, "rw");
            setOffset(logFile);

            final StringBuilder result = new StringBuilder();
            long lineCount = 0;
            if (logFile != null) {
                // The limit is checked before each line, so a part can run past it by up to one
                // line: from pointer 102300, a 500-byte line ends the part at 102800.
                while (logFile.getFilePointer() < getPartEndPointer(logFile)){
                    final String line = logFile.readLine();
                    if (line == null) {
                        break;
                    }
                    // readLine maps each byte to one char, so re-encoding as ISO-8859-1 gives back
                    // the raw bytes, which are then decoded as UTF-8.
                    addLineToResult(result, new String(line.getBytes("ISO-8859-1"), "UTF-8"));
                    lineCount ++;
                }
            }
            return new DataPart(lineCount, result.toString(), logFile.getFilePointer());
        } finally {
            if (logFile != null) {
                try {
                    logFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected long getPartEndPointer(final RandomAccessFile file)
    {
        return mDataPartSize;
    }

    protected void setOffset(final RandomAccessFile logFile)
            throws IOException
    {
    }

    public static void copyFile(final File from, final long position, final File to)
            throws IOException
    {
        if(!to.exists()) {
            to.createNewFile();
        }
        FileChannel fromChannel = null;
        FileChannel toChannel = null;
        try {
            fromChannel = new FileInputStream(from).getChannel();
            toChannel = new FileOutputStream(to).getChannel();
            // new FileOutputStream has already emptied the target, so when position is at or past
            // the source size the target is left empty.
            if (fromChannel.size() > position) {
                fromChannel.transferTo(position, fromChannel.size() - position, toChannel);
            }
        } finally {
            if (fromChannel != null) {
                fromChannel.close();
            }
            if (toChannel != null) {
                toChannel.close();
            }
        }
    }
}
