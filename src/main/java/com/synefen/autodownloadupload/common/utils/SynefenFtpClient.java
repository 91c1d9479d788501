/*
 * Wraps a single Apache Commons Net FTPClient, or an implicit-TLS FTPSClient, with helpers for
 * connecting, listing, downloading, uploading, renaming, building nested directories and deleting
 * directory trees on a remote server. The expected order is connect, then any operations, then
 * disconnect. Most helpers act on the server-side working directory held by that one client. The
 * listing methods, createMultiDirectory and deleteServerFiles change that directory, so callers
 * should not assume it stays where they left it; isARemoteDirectory restores it after its test.
 * Upload and download methods set binary mode before transferring and return the library's success
 * flag.
 */
package com.synefen.autodownloadupload.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class SynefenFtpClient
{
    /**
     * The one control connection every method uses; it carries the remote working directory that
     * most helpers read or change.
     */
    private FTPClient client;

    public SynefenFtpClient()
    {
        client = new FTPClient();
    }

    public FTPClient getClient()
    {
        return client;
    }

    public void setClient(FTPClient client)
    {
        this.client = client;
    }

    /**
     * With ftps true an implicit-TLS FTPSClient is built; if creating it throws, the error is only
     * printed and client stays null.
     */
    public SynefenFtpClient(boolean ftps)
    {
        if (ftps)
        {
            try
            {
                client = new FTPSClient(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            client = new FTPClient();
        }
    }


    /**
     * Returns false instead of throwing when the server refuses, which the listing methods use to
     * tell a missing directory apart.
     */
    public boolean changeDir(String remotePath) throws Exception
    {
        return client.changeWorkingDirectory(remotePath);
    }

    /**
     * Returns true only when the last reply is a positive completion. Any IOException during
     * connect or login gives false, and the socket is closed.
     */
    public boolean connect(String host, String username, String password, int port) throws Exception
    {
        boolean result = false;
        // Allows 30 seconds (30000 ms) to open the socket; it is set before connect because it
        // applies to the next connection made.
        client.setConnectTimeout(30000);
        try
        {
            client.connect(host, port);
            // The login return value is ignored. The reply checked below is the login reply, since
            // entering passive mode sends no command, so 230 gives true while 530 disconnects and
            // gives false.
            client.login(username, password);
            // Passive mode makes this side open the data connections for later listings and
            // transfers.
            client.enterLocalPassiveMode();
            int reply = client.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply))
            {
                client.disconnect();
                result = false;
            }
            else
            {
                result = true;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            if (client.isConnected())
            {
                try
                {
                    client.disconnect();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Logout is sent before the socket is closed. Disconnect only runs if the connection is still
     * open, and also runs when logout fails.
     */
    public void disconnect() throws Exception
    {
        if (client != null)
        {
            try
            {
                client.logout();
            }
            finally
            {
                if (client.isConnected())
                {
                    client.disconnect();
                }
            }
        }
    }

    /**
     * 下载远程文件到本地，但在下载前会检测本地的位置
     *
     * @param remotePath 远程文件路径
     * @param localFile  本地文件路径
     * @return
     * @throws IOException
     */
    protected boolean downloadFileAfterCheck(String remotePath, String localFile) throws IOException
    {
        boolean rst = false;
        FileOutputStream out = null;
        try
        {
            File file = new File(localFile);
            // Any existing local file counts as already downloaded and returns true without
            // contacting the server.
            if (!file.exists())
            {
                client.setFileType(FTP.BINARY_FILE_TYPE);
                out = new FileOutputStream(localFile);
                rst = client.retrieveFile(remotePath, out);
            }
            else
            {
                rst = true;
            }
        }
        finally
        {
            if (out != null)
            {
                out.close();
            }
        }
        if (out != null)
        {
            out.close();
        }
        return rst;
    }

    /**
     * 下载远程文件到本地
     *
     * @param remotePath 远程文件路径
     * @param localFile  本地文件路径
     * @return
     * @throws IOException
     */
    public boolean downloadFile(String remotePath, String localFile) throws IOException
    {
        boolean rst = false;
        FileOutputStream out = null;
        try
        {
            client.setFileType(FTP.BINARY_FILE_TYPE);
            // Creates or truncates the local file before the transfer; its parent folder must
            // exist, or FileOutputStream throws FileNotFoundException.
            out = new FileOutputStream(localFile);
            rst = client.retrieveFile(remotePath, out);
        }
        finally
        {
            if (out != null)
            {
                out.close();
            }
        }
        return rst;
    }

    /**
     * 列出远程目录下所有的文件名
     *
     * @param remoteDir 远程文件路径
     * @return
     * @throws Exception
     */
    public List<String> listFileNameInDir(String remoteDir) throws Exception
    {
        // Returns null, not an empty list, when remoteDir cannot be entered, and an empty list
        // when it holds no files; on success the working directory is left at remoteDir.
        List<String> fileNames = null;
        if (changeDir(remoteDir))
        {
            FTPFile[] files = client.listFiles();
            fileNames = new ArrayList<String>();
            for (FTPFile file : files)
            {
                if (!file.isDirectory())
                {
                    fileNames.add(file.getName());
                }
            }
        }
        return fileNames;
    }

    /**
     * 列远程目录下的文件
     *
     * @param remoteDir 远程文件路径
     * @return
     * @throws Exception
     */
    public List<FTPFile> listFileInDir(String remoteDir) throws Exception
    {
        // Same contract as listFileNameInDir, but keeps the FTPFile entries so callers also get
        // size and timestamp.
        List<FTPFile> fileList = null;
        if (changeDir(remoteDir))
        {
            FTPFile[] files = client.listFiles();
            fileList = new ArrayList<FTPFile>();
            for (FTPFile file : files)
            {
                if (!file.isDirectory())
                {
                    fileList.add(file);
                }
            }
        }
        return fileList;
    }

    /**
     * 上传本地文件到远程
     *
     * @param localFile  本地文件路径
     * @param remotePath 远程文件路径
     * @return
     * @throws IOException
     */
    public boolean uploadFile(String localFile, String remotePath) throws IOException
    {
        boolean rst = false;
        // Opened before the try, so a missing local file throws FileNotFoundException, while
        // errors during the transfer are caught and give false.
        FileInputStream in = new FileInputStream(localFile);
        try
        {
            client.setFileType(FTP.BINARY_FILE_TYPE);
            rst = client.storeFile(remotePath, in);
        }
        catch (Exception e)
        {
            rst = false;
            e.printStackTrace();
        }
        finally
        {
            in.close();
        }
        return rst;
    }


    /**
     * 上传本地文件到远程
     *
     * @param in         文件输入流
     * @param remotePath 远程文件路径
     * @return
     * @throws IOException
     */
    public boolean uploadFile(InputStream in, String remotePath) throws IOException
    {
        boolean rst = false;
        try
        {
            client.setFileType(FTP.BINARY_FILE_TYPE);
            // storeFile reads until the stream ends; the caller's stream is closed here in every
            // case, and IOExceptions propagate.
            rst = client.storeFile(remotePath, in);
        }
        finally
        {
            in.close();
        }
        return rst;
    }

    /**
     * 列出目录下所有的文件夹名
     *
     * @param remoteDir 远程文件路径
     * @return
     * @throws Exception
     */
    public List<String> listSubDirInDir(String remoteDir) throws Exception
    {
        // Returns null when remoteDir cannot be entered; otherwise it returns only the entries the
        // listing marks as directories, leaving the working directory at remoteDir.
        List<String> subDirNames = null;
        if (changeDir(remoteDir))
        {
            FTPFile[] files = client.listFiles();
            subDirNames = new ArrayList<String>();
            for (FTPFile file : files)
            {
                if (file.isDirectory())
                {
                    subDirNames.add(file.getName());
                }
            }
        }

        return subDirNames;
    }

    /**
     * 建立目录
     *
     * @param dirName
     */
    public boolean createDirectory(String dirName)
    {
        // On success the working directory ends up inside the deepest created folder, not where it
        // was before.
        return createMultiDirectory(dirName);
    }

    /**
     * Renames remote to name and reports a code string: "200" when renamed, "300" when the server
     * refused, "400" when listing remote did not give exactly one entry, and "" on an exception.
     */
    public String reName(String name, String remote)
    {
        try
        {
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
            String result = null;
            //判断文件是否存在
            FTPFile[] files = client.listFiles(remote);
            //存在
            if (files.length == 1)
            {
                boolean status = client.rename(remote, name);
                result = status ? "200" : "300";
            }
            else
            {
                result = "400";
            }
            return result;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 判断远程的文件是否是一个目录，注意，本地已经连接到ftp上
     *
     * @param path 远程文件路径
     * @return
     */
    public boolean isARemoteDirectory(String path)
    {
        // Falls back to the root if the current directory cannot be read.
        String workingDirectory = "/";
        try
        {
            workingDirectory = client.printWorkingDirectory();
        }
        catch (NullPointerException e)
        {

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        try
        {
            // Entering path is the test; the old directory is restored right after, unless that
            // change throws.
            boolean isDir = this.changeDir(path);
            changeDir(workingDirectory);
            return isDir;
        }
        catch (IOException e)
        {
            return false;
        }
        catch (Exception e)
        {
        }
        return false;
    }


    /**
     * 获取远程当前目录
     *
     * @return 返回远程当前目录
     */
    public String getWorkingDirectory()
    {
        // Gives null when the server cannot be queried.
        try
        {
            return client.printWorkingDirectory();
        }
        catch (IOException e)
        {
            return null;
        }
    }


    /**
     * 建立多重目录
     *
     * @param multiDirectory
     * @return
     */
    private boolean createMultiDirectory(String multiDirectory)
    {
        // Walks down from the root, entering each part and creating it when it is missing. For
        // "/a/b/c" the split gives ["", "a", "b", "c"]; empty parts such as the root one are
        // skipped, so "a/b/c" makes the same folders. It stops with false at the first part that
        // cannot be made or entered, and parts created before that stay. On success the working
        // directory is the deepest part.
        try
        {
            // A path with no "/" gives one element, so it is split again on the local separator:
            // on Windows "a\b" becomes ["a","b"] and the walk starts from "\".
            String[] dirs = multiDirectory.split("/");
            // 第一个为空格问题
            if (dirs.length == 1)
            {
                // Pattern.quote is needed because split takes a regex and the Windows separator is
                // the regex escape character.
                dirs = multiDirectory.split(Pattern.quote(File.separator));
                // 又从根目录进入
                client.changeWorkingDirectory(File.separator);
            }
            else
                client.changeWorkingDirectory("/");
            for (int i = 0; dirs != null && i < dirs.length; i++)
            {
                if (dirs[i].isEmpty())
                {
                    continue;
                }
                // 如果没有找到搜索的文件夹，创建并进入
                if (!client.changeWorkingDirectory(dirs[i]))
                {
                    // makeDirectory is relative to the current directory, which is the parent
                    // reached by the previous step.
                    if (!client.makeDirectory(dirs[i]))
                        return false;
                    else if (!client.changeWorkingDirectory(dirs[i]))
                        return false;
                }
            }
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (Throwable e)
        {
            // Any other error, such as a runtime exception from the client, also gives false.
            return false;
        }
    }

    /**
     * <b>方法名：</b>deleteServerFiles<br>
     * <b>功能说明：</b>删除FTP上的文件<br>
     *
     * @param deleteFiles 删除服务器上的指定文件
     * @return 是否删除成功
     */

    public boolean deleteServerFiles(String deleteFiles)
    {
        // Deletes a remote file, or a whole directory tree when the path can be entered. The flag
        // holds the result of the last file deleted at this level; results of recursive calls and
        // of removeDirectory are not folded in, so an empty directory gives false.
        boolean deleted = false;
        if (client.isConnected() && client.isAvailable())
        {
            try
            {
                boolean changeFlag = client.changeWorkingDirectory(deleteFiles);
                if (changeFlag)
                {
                    FTPFile[] ftpFiles = client.listFiles();
                    for (FTPFile ftpFile : ftpFiles)
                    {
                        System.out.println("----------------::::" + client.printWorkingDirectory());
                        // Entries that are not plain files, including directories, go to the
                        // recursive branch.
                        if (ftpFile.isFile())
                        {
                            //删除服务器上传过来的文件
                            boolean deleteFlag = client.deleteFile(ftpFile.getName());
                            if (deleteFlag)
                            {
                                System.out.println(">>>>>删除服务器文件成功****" + ftpFile.getName());
                                deleted = true;
                            }
                            else
                            {
                                System.out.println(">>>>>删除服务器文件失败****" + ftpFile.getName());
                                deleted = false;
                            }

                        }
                        else
                        {
                            String workingDirectory = client.printWorkingDirectory();
                            // The recursive call ends by moving to its parent, which puts the
                            // working directory back here, so relative deleteFile calls for later
                            // entries still resolve in this directory.
                            deleteServerFiles(workingDirectory + "/" + ftpFile.getName());

                        }
                    }
                    //删除当前文件夹
                    String workingDirectory = client.printWorkingDirectory();
                    client.removeDirectory(workingDirectory);
                    client.changeToParentDirectory();
                }
                else
                {
                    // A path that cannot be entered is treated as a file, resolved against the
                    // current working directory if it is relative.
                    boolean deleteFlag = client.deleteFile(deleteFiles);
                    if (deleteFlag)
                    {
                        System.out.println(">>>>>删除服务器文件成功****" + deleteFiles);
                        deleted = true;
                    }
                    else
                    {
                        System.out.println(">>>>>删除服务器文件失败****" + deleteFiles);
                        deleted = false;
                    }

                }
            }
            catch (IOException e)
            {
                // An I/O error is only printed, and the flag as set so far is returned.
                e.printStackTrace();
            }
        }
        else
        {
            System.out.println(">>>>>FTP服务器连接已经关闭或者连接无效*****放弃文件上传****");
            deleted = false;
        }
        return deleted;

    }


    /**
     * 获取正确的文件名字,兼容中文名字
     *
     * @param fileName 原始名字
     * @return 正确名字
     * @throws UnsupportedEncodingException
     */
    public String getEncodingName(String fileName) throws UnsupportedEncodingException
    {
        // Encodes the name with the platform default charset and reinterprets those bytes as
        // ISO-8859-1, one char per byte. When the control encoding is left at Commons Net's
        // ISO-8859-1 default, the server then receives the original bytes; for example, a UTF-8
        // "中" becomes three chars.
        return new String(fileName.getBytes(), "ISO-8859-1");
    }

}
