/*
 * Static helpers for the local file system: building paths, creating, writing, reading, copying,
 * renaming and deleting files and directories, measuring sizes, checking digests and mapping URLs
 * to a cache directory. Most write helpers follow one pattern. They create the parent directories,
 * remove any old file, create the file and write, then close the stream in finally. They print
 * exceptions and return whatever File was created, or null, instead of throwing. Reading goes
 * through readFileBytes, which readFileAsString wraps with a charset, and size queries run through
 * getDirSize and getSingleFileSize before formatSizeInUnit converts the unit. Apart from
 * constants, the only shared state is the static copy buffer and the size format.
 */
package com.ixneren.dbservice.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixneren.dbservice.Exception.ErrorMsgException;
import com.common.libraries.util.WvLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.DecimalFormat;

public class FileUtils {

    private static final String TAG = "FileUtils";
    /**
     * A shared 1 KB buffer used only by copyAssetFile; being static, one array serves every call.
     */
    static byte[] BUFFER = new byte[1024];

    /**
     * Unit codes accepted by getFileSize and formatSizeInUnit; any other value makes
     * formatSizeInUnit return 0.
     */
    public static final int UNIT_B = 1;
    public static final int UNIT_KB = 2;
    public static final int UNIT_MB = 3;
    public static final int UNIT_GB = 4;

    /**
     * One-decimal pattern used by formatFileSize: 1.5 formats as "1.5", and a whole value such as
     * 3.0 drops the decimal and gives "3".
     */
    private static DecimalFormat sizeFormat = new DecimalFormat("##.#");

    /**
     * 拼接文件路径
     *
     * @param dirName  目录
     * @param fileName 文件名称
     * @return 返回拼接后的路径
     */
    public static String joinPath(String dirName, String fileName) {
        // Joins with a single forward slash and no normalisation, so a dirName that already ends
        // in '/' gives "a//b".
        return dirName + "/" + fileName;
    }


    /**
     * 在指定目录下, 创建文件
     *
     * @param dirName  目录
     * @param fileName 文件名称
     * @return File 返回该文件对象
     * @throws IOException
     */
    public static File createFileInDir(String dirName, String fileName)
            throws IOException {
        return createFile(joinPath(dirName, fileName));
    }

    /**
     * 创建指定目录下的文件
     *
     * @param fileName 带目录的文件路径
     * @return File 返回该文件对象
     * @throws IOException
     */
    public static File createFile(String fileName)
            throws IOException {
        // createNewFile returns false without error when the file already exists, so an existing
        // file is returned untouched; a missing parent directory makes it throw IOException, which
        // is why the write helpers call makeDirs first.
        File file = new File(fileName);
        file.createNewFile();
        return file;
    }

    /**
     * 创建所有不存在的文件夹
     */
    public static File makeDirs(String dirName) {
        Log.d(TAG, "creatDirs() dirName = " + dirName);
        File file = new File(dirName);
        // The mkdirs result is ignored; the File is returned whether the directory was just made,
        // already existed or could not be created.
        file.mkdirs();
        return file;
    }

    /**
     * 判断文件是否存在
     *
     * @return boolean 如果存在返回 true
     */
    public static boolean isFileExistsInDir(String dirName, String fileName) {
        File file = new File(joinPath(dirName, fileName));
        return file.exists();
    }

    /**
     * 判断文件是否存在
     *
     * @return boolean 如果存在返回 true
     */
    public static boolean isFileExists(String dirFileName) {
        File file = new File(dirFileName);
        return file.exists();
    }


    /**
     * 删除文件
     *
     * @return boolean true 表示文件存在并已执行删除
     */
    public static boolean deleteFileInDir(String dirName, String fileName) {
        return deleteFile(joinPath(dirName, fileName));
    }

    /**
     * 删除文件
     *
     * @return boolean true 表示文件存在并已执行删除
     */
    public static boolean deleteFile(String dirFileName) {
        File file = new File(dirFileName);
        // Returns true once the file existed, whatever the delete call returns, so true means "an
        // old file was there" rather than "it is gone".
        if (file.exists()) {
            file.delete();
            return true;
        }
        return false;
    }

    /**
     * 删除目录
     *
     * @return boolean true 表示目录存在并已执行删除
     */
    public static boolean deleteDir(String dirPath) {
        // Any path string is accepted; a missing path or one that is not a directory returns
        // false.
        return deleteDirectory(new File(dirPath));
    }

    /**
     * 删除目录及其下一层的文件
     *
     * @return boolean true 表示目录存在并已执行删除
     */
    public static boolean deleteDirectory(File file) {
        boolean deleted = false;
        // Deletes each direct child and then the directory itself; the result records only that a
        // directory existed, not whether the deletes succeeded.
        if (file != null && file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
            file.delete();
            deleted = true;
        }
        return deleted;
    }

    /**
     * 将流写入文件
     */
    public static File writeStreamToFile(String dirName, String fileName,
                                         InputStream in) {
        // Starts as null so that a failure before the file is created returns null.
        File file = null;
        OutputStream os = null;
        try {
            // Parent directories must exist before createFileInDir, which would otherwise throw.
            makeDirs(dirName);
            file = createFileInDir(dirName, fileName);
            // FileOutputStream truncates existing content, so an old file of the same name is
            // overwritten in place without a separate delete.
            os = new FileOutputStream(file);
            byte[] buffer = new byte[2048];
            int length;
            // Copies in 2 KB chunks until read returns -1 at end of stream; the input stream is
            // not closed here, so the caller keeps ownership of it.
            while ((length = in.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null)
                    os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * 得到被写入的目标文件对象
     *
     * @return 目标文件对象，创建文件失败时返回 null
     */
    public static File writeBytesToDirFile(String dirName, String fileName,
                                           byte[] bytes) {

        OutputStream os = null;
        File file = null;
        try {
            makeDirs(dirName);
            String dirFileName = joinPath(dirName, fileName);
            // The old file is removed first so that the new one starts empty; the boolean only
            // drives the log line.
            if (deleteFile(dirFileName)) {
                Log.d(TAG, "delete old file");
            }
            file = createFile(dirFileName);
            // With null bytes, an empty file is left in place and returned.
            if (bytes != null) {
                os = new FileOutputStream(file);
                os.write(bytes);
                os.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    public static String readDefaultFile() {
        // The path is Constants.DEFAULT_FILE_DIR passed through joinPath, the same path that
        // writeBytesToDefaultFile writes to.
        String fileName = joinPath(Constants.DEFAULT_FILE_DIR, "");
        if (isFileExists(fileName)) {
            try {
                // A read failure is printed and falls through to null, so null means either no
                // file or an unreadable one.
                return readFileAsString(fileName, "utf-8");
            } catch (ErrorMsgException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The counterpart of readDefaultFile: it replaces the file at the default path with the given
     * bytes, using the same steps as writeBytesToDirFile.
     */
    public static File writeBytesToDefaultFile(byte[] bytes) {
        OutputStream os = null;
        String dirName = Constants.DEFAULT_FILE_DIR;
        File file = null;
        try {
            makeDirs(dirName);
            String dirFileName = joinPath(dirName, "");
            if (deleteFile(dirFileName)) {
                Log.d(TAG, "delete old file");
            }
            file = createFile(dirFileName);
            os = new FileOutputStream(file);
            os.write(bytes);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }


    /**
     * 得到被写入的目标文件对象
     *
     * @return 目标文件对象，创建文件失败时返回 null
     */
    public static File writeBytesToPath(String dirFileName,
                                        byte[] bytes) {
        OutputStream os = null;
        File file = null;
        try {
            // The parent directory is everything before the last '/', so "/a/b/c.txt" gives
            // "/a/b". A path with no '/' makes substring throw, which the catch prints, and null
            // is returned.
            makeDirs(dirFileName.substring(0,dirFileName.lastIndexOf('/')));
            if (deleteFile(dirFileName)) {
                Log.d(TAG, "delete old file");
            }
            file = createFile(dirFileName);
            os = new FileOutputStream(file);
            os.write(bytes);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }


    /**
     * 读取文件内容
     *
     * @param filePathName 文件路径
     * @param charset      字符集
     * @throws ErrorMsgException
     */
    public static String readFileAsString(String filePathName, String charset)
            throws ErrorMsgException {

        File file = new File(filePathName);
        // readFileBytes returns null for a null or missing file or a read error, and each of these
        // surfaces here as ErrorMsgException.
        byte[] bytes = readFileBytes(file);
        if (bytes == null) {
            throw new ErrorMsgException("");
        }
        String str = "";
        try {
            // An unknown charset name is printed, and the initial empty string is returned instead
            // of an exception.
            str = new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * 读取文件
     */
    public static byte[] readFileBytes(File file) {
        if (file == null || !file.exists())
            return null;

        // The array is sized once from file.length(). The loop below fills it because a single
        // read may return fewer bytes than were asked for.
        byte[] bytes = new byte[(int) file.length()];
        try {
            InputStream is = new FileInputStream(file);
            int readLen = 0, offset = 0;
            // Stops when the array is full or read returns -1; if the file shrank in the meantime,
            // the unfilled tail stays zero.
            while (offset < bytes.length
                    && (readLen = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += readLen;
            }
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Any I/O failure turns the result into null, matching the missing-file case.
            bytes = null;
        } catch (IOException e) {
            e.printStackTrace();
            bytes = null;
        }
        return bytes;
    }

    /**
     * 异或后转化为数字字符串
     */
    public static String xorToDigits(String str) {
        String key = "";
        int[] xorResult = new int[str.length()];
        for (int i = 0, j = 0; i < str.length(); i++, j++) {
            if (j == key.length()) {
                j = 0;
            }
            xorResult[i] = str.charAt(i) ^ key.charAt(j);
        }
        String result = "";
        String tmp = "";
        for (int i = 0; i < str.length(); i++) {
            if (xorResult[i] < 10) {
                tmp = xorResult[i] + "";
            } else if (xorResult[i] < 100) {
                tmp = xorResult[i] + "";
            }
            result += tmp;
        }
        return result;
    }

    /**
     * 逆向函数
     */
    public static String digitsToXor(String str) {
        String key = "";
        int begin = 0, end = 0;
        // The input is read as fixed three-digit decimal groups, so "012345" parses as 12 and 345;
        // when the length is not a multiple of 3, the trailing digits are ignored.
        char[] xorResult = new char[str.length() / 3];
        for (int i = 0, j = 0; i < str.length() / 3; i++, j++) {
            if (j == key.length()) {
                j = 0;
            }
            begin = i * 3;
            end = begin + 3;
            String tempstr = str.substring(begin, end);
            char c = (char) Integer.parseInt(tempstr);
            char c1 = key.charAt(j);
            xorResult[i] = (char) (c ^ c1);
        }
        String ret = "";
        for (int i = 0; i < str.length() / 3; i++) {
            ret += xorResult[i];
        }
        return ret;
    }

    public static int countCachedFiles(String zipBookId) {
        // Counts the entries directly under this id's folder in Constants.BOOK_DIR; list returns
        // null for a missing folder or a non-directory, which gives 0.
        File file = new File(Constants.BOOK_DIR + "/" + zipBookId);
        String[] list = file.list();
        if (list == null)
            return 0;
        return list.length;
    }

    public static void renameFile(String oldName, String newName) {
        File f1 = new File(oldName);
        if (!f1.exists())
            return;

        File f2 = new File(newName);
        // An existing target that is a regular file is deleted so that renameTo can take its name;
        // an existing directory target is left alone, and the rename result is not checked.
        if (f2.exists()) {
            if (f2.isFile())
                f2.delete();
        }
        f1.renameTo(f2);
    }

    /*
    * 在后台线程中复制单个文件
    * @param oldPath String 原文件路径
    * @param newPath String 复制后目录
    * @param newName String 复制后文件名
    */
    public static void copyFileInBackground(final String oldPath, final String newPath, final String newName) {
        // The copy runs on a new thread and the method returns at once, so callers get no signal
        // of when or whether it finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int bytesum = 0;
                    int byteread = 0;

                    File oldfile = new File(oldPath);
                    File bookDataDir = new File(newPath);
                    if (!bookDataDir.exists())
                        bookDataDir.mkdirs();
                    File newfile = new File(bookDataDir.getAbsolutePath(), newName);
                    // The target is deleted and recreated empty before the source is checked, so a
                    // missing source still leaves an empty file at the target.
                    if (newfile.exists())
                        newfile.delete();
                    newfile.createNewFile();

                    if (oldfile.exists()) { //文件存在时
                        InputStream inStream = new FileInputStream(oldPath); //读入原文件
                        // The nested try/finally blocks close the output and then the input even
                        // if a read or write throws.
                        try {
                            FileOutputStream fs = new FileOutputStream(newfile.getAbsolutePath());
                            try {
                                byte[] buffer = new byte[1444];
                                while ((byteread = inStream.read(buffer)) != -1) {
                                    bytesum += byteread; //字节数 文件大小
                                    fs.write(buffer, 0, byteread);
                                }
                            } finally {
                                fs.close();
                            }
                        } finally {
                            inStream.close();
                        }
                    }
                } catch (Exception e) {
                    System.out.println("复制单个文件操作出错");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static String readStreamAsString(InputStream is) {
        String str = null;
        if (is != null) {
            try {
                // The buffer is sized by available(), so only the bytes the stream reports as
                // readable without blocking are decoded as UTF-8. A null stream returns null.
                byte[] buffer = new byte[is.available()];
                int offset = 0, readed = 0;
                while (offset < buffer.length
                        && (readed = is.read(buffer, offset, buffer.length - offset)) >= 0) {
                    offset += readed;
                }
                str = new String(buffer, "utf-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return str;
    }


    public static void copyAssetFile(Context context, String assetDirPath, String dirPath, String fileName) {
        try {
            new File(dirPath).mkdirs();
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dirPath + "/" + fileName);
            if (file.exists()) {
                // An existing target is removed through safeDelete before the copy.
                safeDelete(file);
            }

            // assetDirPath is the asset that is opened, while fileName only names the destination
            // under dirPath.
            InputStream is = context.getAssets().open(assetDirPath + "");
            if (is != null) {
                OutputStream out = new FileOutputStream(file);
                int read = -1;
                // Copies through the shared BUFFER until read returns 0 or less, then flushes and
                // closes both streams.
                while ((read = is.read(BUFFER)) > 0) {
                    out.write(BUFFER, 0, read);
                }
                out.flush();
                is.close();
                out.close();
            } else {
                WvLogger.i3(TAG, "" + assetDirPath + "");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取文件指定文件的指定单位的大小
     *
     * @param filePath 文件路径
     * @param sizeType 获取大小的类型1为B、2为KB、3为MB、4为GB
     * @return double值的大小
     */
    public static double getFileSize(String filePath, int sizeType) {
        File file = new File(filePath);
        long blockSize = 0;
        try {
            // Directories are summed recursively; anything else, including a missing path, goes
            // through getSingleFileSize.
            if (file.isDirectory()) {
                blockSize = getDirSize(file);
            } else {
                blockSize = getSingleFileSize(file);
            }
        } catch (Exception e) {
            // On failure blockSize stays 0, so the caller sees a size of 0 rather than an error.
            e.printStackTrace();
            Log.e("获取文件大小", "");
        }
        // For example, 1536 bytes with UNIT_KB gives 1.5.
        return formatSizeInUnit(blockSize, sizeType);
    }

    /**
     * 获取目录大小
     *
     * @throws Exception
     */
    private static long getDirSize(File file) throws Exception {
        long size = 0;
        // Recursion descends into each subdirectory and adds the size of every file found.
        File flist[] = file.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getDirSize(flist[i]);
            } else {
                size = size + getSingleFileSize(flist[i]);
            }
        }
        return size;
    }

    private static long getSingleFileSize(File file) throws Exception {
        long size = 0;
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            // The size comes from available() on a freshly opened stream, which for a local file
            // is the number of bytes left to read, that is, its length.
            size = fis.available();
            fis.close();
        } else {
            // A missing file is created empty as a side effect and counted as 0 bytes.
            file.createNewFile();
            Log.e("获取文件大小", "");
        }
        return size;
    }

    public static String formatFileSize(String path) {
        String size = null;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            // Directories, missing paths and a null or empty path all leave the result null.
            if (file.isFile()) {
                long fileSize = file.length();
                float value;
                String str = "";
                // Divides by 1024 once, and again if the value is still 1024 or more: 3,145,728
                // bytes gives 3072.0 and then 3.0, which formats as "3". Larger files stay at the
                // second division.
                if (fileSize >= 1024) {
                    str = "";
                    value = (float) fileSize / 1024;
                } else {
                    value = fileSize;
                }
                if (value >= 1024) {
                    str = "";
                    value = value / 1024;
                }
                size = sizeFormat.format(value) + str;
            }
        }
        return size;
    }

    private static String formatSize(long size) {
        String str = "";
        DecimalFormat df = new DecimalFormat("#.00");
        if (size == 0) {
            return str;
        }
        if (size < 1024) {
            str = df.format((double) size) + "";
        } else if (size < 1024 * 1024) {
            str = df.format(size / 1024.0) + "";
        } else if (size < 1024 * 1024 * 1024) {
            str = df.format(size / (1024 * 1024.0)) + "";
        } else {
            str = df.format(size / (1024 * 1024 * 1024.0)) + "";
        }
        return str;
    }

    private static double formatSizeInUnit(long size, int sizeType) {
        double resultSize = 0;
        DecimalFormat df = new DecimalFormat("#.00");
        switch (sizeType) {
            case UNIT_B:
                // Each case rounds to two decimals through a formatted string and parses it back:
                // 1536 bytes as UNIT_KB gives 1.5, and 1000 bytes as UNIT_KB gives 0.98.
                resultSize = Double.valueOf(df.format((double) size));
                break;
            case UNIT_KB:
                resultSize = Double.valueOf(df.format(size / 1024.0));
                break;
            case UNIT_MB:
                resultSize = Double.valueOf(df.format(size / (1024 * 1024.0)));
                break;
            case UNIT_GB:
                resultSize = Double.valueOf(df.format(size / (1024 * 1024 * 1024.0)));
                break;
            // An unknown unit code leaves the result at 0.
            default:
                break;
        }
        return resultSize;
    }

    /**
     * 删除文件，删除文件前先更改文件名称再删
     */
    public static boolean safeDelete(File file) {
        boolean result = false;
        if (file != null) {
            // Renames the file to a sibling named by the current time in milliseconds before
            // deleting it, which frees the original name at once. The result reports only the
            // delete of the renamed path, so it is false whenever the rename did not happen.
            String dir = file.getParent() + File.separator + System.currentTimeMillis();
            File newFile = new File(dir);
            file.renameTo(newFile);
            result = newFile.delete();
        }
        return result;
    }

    /**
     * 比较文件的md5
     */
    public static boolean checkFileMd5(File file, String md5) {
        boolean result = false;
        // Returns false when the file is missing, the expected value is empty, or computeMd5
        // yields null. The comparison is case-sensitive against the lowercase hex that computeMd5
        // produces.
        if (file.exists() && !TextUtils.isEmpty(md5)) {
            String validate = computeMd5(file);
            WvLogger.e(TAG, "validate File MD5 is " + validate);
            if (!TextUtils.isEmpty(validate)) {
                result = validate.equals(md5);
            }
        } else {
            WvLogger.e(TAG, "validate File not exists or cvalidate is null ");
        }
        return result;
    }

    /**
     * 计算文件摘要
     */
    private static String computeMd5(File file) {
        String md5 = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The whole file is mapped read-only and fed to the digest in a single update.
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md5Algorithm = MessageDigest.getInstance("");
            md5Algorithm.update(byteBuffer);
            // The digest bytes become a non-negative BigInteger, so %032x prints lowercase hex
            // zero-padded to 32 characters; without the padding, a digest with leading zero bytes
            // would print shorter.
            BigInteger bigInt = new BigInteger(1, md5Algorithm.digest());
            md5 = String.format("%032x", bigInt);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return md5;
    }


    public static File appendToFile(String dirFileName,
                                    String text, int isAppend) {
        FileWriter writer = null;
        File file = null;
        try {
            // The parent directory is taken as in writeBytesToPath, and a path without '/' ends in
            // the catch with null returned.
            makeDirs(dirFileName.substring(0, dirFileName.lastIndexOf('/')));
            File auxiliarFile = new File(dirFileName);
            // isAppend 0 removes an existing file so that the text replaces it; any other value
            // keeps the file, and the writer opens in append mode either way.
            if (auxiliarFile.exists() && isAppend == 0) {
                safeDelete(auxiliarFile);
            }

            file = createFile(dirFileName);
            writer = new FileWriter(file, true);
            writer.write(text);
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }


    public static boolean isGifFile(String fileUrl) {
        // Checks the ending case-insensitively, so "a.GIF" is true, while "a.gif?x=1" is false
        // because the check covers only the end of the string.
        if (!TextUtils.isEmpty(fileUrl) && fileUrl.toLowerCase().endsWith(".gif")) {
            return true;
        }
        return false;
    }



    public static boolean isCached(String fileUrl) {
        // True when the cache file for this URL's last path segment exists.
        String pathname = buildCachePath(fileUrl);
        return isFileExists(pathname);
    }

    public static String buildCachePath(String fileUrl) {
        // The cache name is the text after the last '/', so "x/y/img.png" maps to
        // Constants.FILE_CACHE_DIR + "/img.png", and a string without '/' is used whole. Two URLs
        // with the same last segment share one cache file.
        return Constants.FILE_CACHE_DIR + "/" + fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
    }

}
