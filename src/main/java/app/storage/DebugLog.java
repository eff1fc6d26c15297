/*
 * Appends timestamped lines to two text files in the job folder, one for JTip messages and one for
 * survey messages. Each public writer formats the line, finds its file through
 * AppStorage.getJobFolder and hands the bytes to appendBytes, which opens the file in append mode
 * and closes it after every write. Each writer holds its own lock string, so writes to one file
 * are serialized while the two files can be written at the same time. The writers return false
 * when no job folder is available or the write fails.
 */
package app.storage;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DebugLog
{
/*******************************************************************************/
// Отладка JTIP, SDM
/*******************************************************************************/

    static boolean enabled;
    static String surveyLock="SDM";
    static String jtipLock="JTip";
    /**
     * Survey messages with a level above this are dropped; writeSurveyDebug passes exactly 4, so
     * its messages get through while maxLevel stays 4.
     */
    static int maxLevel=4;
    //Максимальный уровень отладки 4

    static SimpleDateFormat createDateFormat()
    {
        // A new formatter per call, as SimpleDateFormat is not safe to share between threads; SSSS
        // pads the milliseconds to four digits, so 7 ms prints as 0007.
        return(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS", Locale.ENGLISH));
    }//createDateFormat

    static File getJtipDebugFile()
    {
        File job = AppStorage.getJobFolder();
        if (job == null)
            return (null);
        return new File(job, "jtipdebug.txt");
    }//getJtipDebugFile

    static File getSurveyDebugFile()
    {
        File job = AppStorage.getJobFolder();
        if (job == null)
            return (null);
        return new File(job, "surveydebug.txt");
    }//getSurveyDebugFile

    /**
     * Reports the flag only; neither writer checks it before writing.
     */
    public static boolean isEnabled()
    {
       return(enabled);
    }//isEnabled

    /**
     * Returns false for a null file, a null stream from AppStorage.openOutputStream or any
     * exception during the write; the finally block closes the stream whenever one was opened.
     */
    static boolean appendBytes(byte[] buffer, int offset, int size, File filename)
    {
        boolean success=false; // до тех пор, пока не перейдет успешно
        if (filename==null)
        {
            Log.e("ACME", "JobDB.storeStringToFile: filename == null!");
            return(false);
        }

        OutputStream output=null;
        try
        {
           output = AppStorage.openOutputStream(filename, true);
            if (output!=null) {
                output.write(buffer, offset, size);
                success = true;
            }
        }     catch (Exception f) {
                f.printStackTrace();
        } finally
        {
            if (output!=null) {
                try {
                    output.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return(success);
    }//appendBytes

    static boolean appendString(String content, File filename)
    {
        // getBytes uses the platform default charset; a null content throws before any file is
        // touched.
        byte b[]=content.getBytes();
        return(appendBytes(b, 0, b.length, filename));
    }//appendString

    /*******************************************************************************/
    // Запишите некоторую отладочную информацию.
    // Возвращает true, если файл был успешно записан
    /*******************************************************************************/

    public static boolean writeJtipDebug(String content)
    {
        synchronized (jtipLock)
        {
            String d = createDateFormat().format(new Date());
            content = d + "," + content + "\n"; // запятая представляет разделение строк в столбцы
            File filename = getJtipDebugFile();
            boolean succ = false;
            if (filename != null)
            {
                succ = appendString(content, filename);
            } else
            {
                Log.e("ACME", "SurveyDebug.writeSurveyDebug filename == null");
            }
            return (succ);
        } //Блокировка
    }//writeJtipDebug

    public static boolean writeSurveyDebug(String content)
    {
        return(writeSurveyDebugLevel(content,4));
    }//writeSurveyDebug

    public static boolean writeSurveyDebugLevel(String content, int level)
    {
        // A dropped message still returns true, so callers see it as success; for example level 5
        // returns at once without writing.
        if (level>maxLevel)
            return(true); // уровень выше максимального не записывается

        synchronized (surveyLock)
        {
            String d = createDateFormat().format(new Date());
            content = d + "," + content + "\n"; // запятая представляет разделение строк в столбцы
            File filename = getSurveyDebugFile();
            boolean succ = false;
            if (filename != null)
            {
                succ = appendString(content, filename);
            } else
            {
                Log.e("ACME", "SurveyDebug.writeSurveyDebug filename == null");
            }
            return (succ);
        } // блокировка
    }//writeSurveyDebugLevel
}
