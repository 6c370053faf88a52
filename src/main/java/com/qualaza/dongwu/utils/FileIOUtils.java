/*
 * Handles the app's file access. Downloaded audio files are checked and deleted by absolute path
 * under AUDIO_DOWNLOAD_PATH. Text content, such as what WebUtil fetches, is written to and read
 * from app-private storage through the held Context. downloadAndSaveFile chains a download into
 * saveFile, and loadLocalFile reads the text back through convertInputStreamToString. Most methods
 * catch their errors and report failure by returning null or false rather than throwing.
 */
package com.qualaza.dongwu.utils;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class FileIOUtils {
    /**
     * Evaluated once, when the class loads, so a card mounted or removed later is not reflected in
     * this value.
     */
    public static boolean hasSDCard = Environment.getExternalStorageState().equals(
            Environment.MEDIA_MOUNTED);
    /**
     * Used by saveFile, loadLocalFile and getFileInputStream, so it must be non-null for those
     * calls.
     */
    private Context context;

    public FileIOUtils(Context context) {
        this.context = context;
    }

    /**
     * 检查某个音频是否下载
     */
    public boolean audioIsDownLoaed(String fileName) {
        // File.exists is also true for a directory, so an empty fileName reports the download
        // folder itself as present.
        File f = new File(CommonString.AUDIO_DOWNLOAD_PATH + fileName);
        return f.exists();
    }

    /**
     * 下载并保存文件
     * 利用网络连接，下载给定Http地址的报头及内容，并将其保存到手机的文件系统中
     */
    public String downloadAndSaveFile(String FileUrl, String LocalFileName) {
        String content = null;
        //下载报头及内容
        try {
            // Every exception from the download, not only I/O errors, is turned into a null
            // result.
            content = WebUtil.downloadFile(FileUrl);
        } catch (Exception e) {
            e.printStackTrace();
            content = null;
        }
        //将下载的内容保存至文件系统
        if (content != null && !LocalFileName.equals("") && LocalFileName.length() > 0) {
            this.saveFile(LocalFileName, content);
        }

        // The content is returned even when saveFile failed, because its boolean result is ignored
        // here.
        return content;
    }

    /**
     * 下载文件
     * 利用网络连接，下载给定Http地址的报头及内容，并不将其保存到手机的文件系统中
     */
    public String downloadFile(String FileUrl) {
        String content = null;
        // 下载报头及内容
        try {
            content = WebUtil.downloadFile(FileUrl);
        } catch (Exception e) {
            e.printStackTrace();
            content = null;
        }

        return content;
    }

    /**
     * 保存文件 将内容保存到本地文件系统的给定文件
     */
    public boolean saveFile(String fileName, String content) {
        boolean saveFlag = false;
        OutputStream os = null;
        try {
            // MODE_PRIVATE replaces any existing file of the same name instead of appending to it.
            os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(os);
            osw.write(content);
            // Closing the writer flushes its buffer into os. The later os.close calls then act on
            // a stream that is already closed.
            osw.close();
            os.close();

            // Reached only when the write and both closes succeed. Any FileNotFoundException or
            // IOException leaves false.
            saveFlag = true;
        }
        catch (FileNotFoundException e) {
        }
        catch (IOException e) {

        }
        finally {
            try {
                if (os != null) {
                    os.close();
                }
            }
            catch (IOException e) {
            }
        }
        return saveFlag;
    }

    /**
     * 从本地文件系统的给定文件加载报头及内容
     */
    public String loadLocalFile(String fileName) {
        String localFileInfo = null;
        try {
            // A missing file makes openFileInput throw FileNotFoundException, which the catch
            // turns into null.
            InputStream inputStream = context.openFileInput(fileName);
            localFileInfo = convertInputStreamToString(inputStream);
            inputStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            localFileInfo = null;
        }
        return localFileInfo;
    }

    /**
     * 读取本地文件，并返回为流
     */
    public InputStream getFileInputStream(String fileName) {
        FileInputStream fis = null;
        try {
            // Returns null when the file is absent. The caller owns the returned stream and must
            // close it.
            fis = context.openFileInput(fileName);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return fis;
    }

    /**
     * 判断某个音频文件是否存在
     */
    public boolean audioFileIsExists(String fileName) {
        File f = new File(CommonString.AUDIO_DOWNLOAD_PATH + fileName);
        if (!f.exists()) {
            return false;
        }

        return true;
    }

    public boolean deleteAudioFile(String fileName) {
        File f = new File(CommonString.AUDIO_DOWNLOAD_PATH + fileName);
        // Returns true when there is nothing to delete, so false only means an existing file could
        // not be removed.
        if (f.exists()) {
            return f.delete();
        }

        return true;
    }

    /**
     * 将输入流中的内容转换成字符串
     */
    public static String convertInputStreamToString(InputStream is) {
        // 创建一个ByteArrayOutputStream用于输出the byte array
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1, then decodes all the bytes at once with
        // the default charset. A multibyte character such as a 3-byte UTF-8 "中" is therefore never
        // split.
        int i;

        try {
            // 从InputStream读取并使用ByteArrayOutputStream写入
            for (;;) {
                i = is.read();
                if (i != -1) {
                    baos.write(i);
                }
                else {
                    break;
                }
            }

            // 将ByteArrayOutputStream写为字符串
            return (baos.toString());
        }
        catch (IOException e) {
            e.printStackTrace();
            // The input stream is not closed here. Closing it is left to the caller.
            return null;
        }
    }
}
