/*
 * Appends text to a file, then drops lines from its start so that it stays within mMaxSize bytes.
 * The cut is made at a line boundary by copying the tail to a "_tmp" file and renaming it over the
 * original.
 */
package ru.pelraro.util.log.logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

import ru.pelraro.util.log.logger.data.LogFileData;

public class WaitingFile {
    private long mMaxSize;
    private String mFilePath;

    public WaitingFile(long maxSize, String filePath) {
        mMaxSize = maxSize;
        mFilePath = filePath;
    }

    public void addDataPart(String part) throws IOException {
        File file = createFileIfNotExist();
        writeToFile(part, file);
        trimFileTop();
    }

    private File createFileIfNotExist() throws IOException {
        File file = new File(mFilePath);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    /**
     * Example: with a length of 100500 and a max of 100000, this seeks to 500 and readLine skips
     * to the end of that line; if the newline is at 530, it returns 531. It returns 0 when the
     * file is within the limit.
     */
    private long getLineRoundOffset() throws IOException {
        RandomAccessFile randomAccessFile = null;
        long offs = 0;
        try {
            randomAccessFile = new RandomAccessFile(mFilePath, "r");
            if (randomAccessFile.length() > mMaxSize) {
                offs = randomAccessFile.length() - mMaxSize;
                randomAccessFile.seek(offs);
                randomAccessFile.readLine();
                offs = randomAccessFile.getFilePointer();
            }
        } finally {
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
        }
        return offs;
    }


    private void trimFileTop() throws IOException {
        File tempFile = new File(mFilePath + "_tmp");
        try {
            long offs = getLineRoundOffset();
            File currentFile = new File(mFilePath);
            // An offset equal to the length means no line ended after the cut point, so nothing is
            // trimmed.
            if (0 < offs && offs < currentFile.length()) {
                LogFileData.copyFile(currentFile, offs, tempFile);
                tempFile.renameTo(currentFile);
            }
        } finally {
            // Removes the temporary copy if the copy or the rename did not finish.
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    private void writeToFile(String part, File file) throws IOException {
        PrintWriter out = null;
        try {
            // Appends in the default charset and adds no line separator of its own.
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), Charset.defaultCharset())));
            out.print(part);
            out.close();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
