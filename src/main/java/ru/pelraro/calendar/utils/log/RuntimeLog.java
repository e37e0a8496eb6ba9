/*
 * Process-wide singleton that appends text messages to Calendar.log in external storage through a
 * java.util.logging FileHandler. getInstance creates it lazily under the class lock, and log wraps
 * each message in an INFO record. The formatter stamps each entry with the current clock time.
 */
package ru.pelraro.calendar.utils.log;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class RuntimeLog
{
	private static RuntimeLog sInstance;
	private LogRecord record;
	private Logger logger;
	private String mFilename;
	
	
	private RuntimeLog()
	{
		try
		{
			mFilename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Calendar.log"; 
			File file = new File(mFilename);
			file.createNewFile();
			FileHandler fh;  
		    
			// The true argument opens the file in append mode, so earlier runs' entries are kept.
			fh = new FileHandler(mFilename, true);
			fh.setFormatter(new Formatter() 
		    {
					@Override
					public String format(LogRecord rec) 
					{
						// The stamp uses the current time, not the record's time. getMonth is
						// zero-based, hence the +1, and getYear counts from 1900, so 124 % 100
						// prints 24. Numbers are not zero-padded, so minute 7 appears as "7".
						StringBuffer buf = new StringBuffer(1000);
					    buf.append("\n");
					    buf.append("Date: [");
					    buf.append(new Date().getDate());
					    buf.append(':');
					    buf.append(new Date().getMonth() + 1);
					    buf.append(':');
					    buf.append(new Date().getYear() % 100);
					    buf.append("]. [Time: ");
					    buf.append(new Date().getHours());
					    buf.append(':');
					    buf.append(new Date().getMinutes());
					    buf.append("]\n");
					    buf.append("Message: ");
				        buf.append(rec.getMessage());
					    buf.append("\n");
					    return buf.toString();
					}
		    });
		    
		    // The file path serves as the logger name, and log sets that same name on each record.
		    logger = Logger.getLogger(mFilename);  
		    logger.addHandler(fh);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public final static RuntimeLog getInstance()
	{
		synchronized (RuntimeLog.class) 
		{
		    if (sInstance == null)
		    {
		    	sInstance = new RuntimeLog();
		    }
		}
		return sInstance;		
	}
	
	public void log(final String message)
	{
		final LogRecord record = new LogRecord(Level.ALL, message);
		record.setLoggerName(mFilename);
		try
		{
			// Level.ALL from the constructor is replaced by INFO before logging, a level that a
			// default-configured logger passes.
			record.setLevel(Level.INFO);
			logger.log(record);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
}
