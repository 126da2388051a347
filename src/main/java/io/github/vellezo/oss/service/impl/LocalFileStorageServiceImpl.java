/*
 * Stores files on the local disk under a configured root folder and returns keys relative to that
 * root. Each upload runs the parent's argument checks, turns / into the platform separator and
 * joins the folder to the root. It then keeps the result inside the root, creates missing
 * directories, writes the file and turns its path back into a /-separated key. fileToOutputStream
 * takes such a key and streams the file back. configProperties must be set before any call,
 * because every method reads the root folder from it.
 */
package io.github.vellezo.oss.service.impl;

import io.github.vellezo.oss.config.LocalFileSystemProperties;
import io.github.vellezo.oss.exception.OssClientException;
import io.github.vellezo.oss.model.StorageInfo;
import io.github.vellezo.oss.service.CloudStorageServiceAdapter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.lang.NonNull;
import org.springframework.web.multipart.MultipartFile;

/**
 * 本地文件接入
 *
 **/
@Data
@EqualsAndHashCode(callSuper = true)
public class LocalFileStorageServiceImpl extends CloudStorageServiceAdapter
{

    private LocalFileSystemProperties configProperties;

    @Override
    public StorageInfo upload(byte[] data, @NonNull String folder, @NonNull String fileNm)
    {

        super.upload(data, folder, fileNm);

        // windows下将/转为\目录分隔格式
        folder = convertPlatformPath(folder);

        Path fullFolder = Paths.get(configProperties.getRootFolder(), folder);
        // Checked before any directory is created, so a folder like a/../../x never makes
        // directories outside the root.
        checkInsideRoot(fullFolder);
        if (!Files.exists(fullFolder))
        {
            try
            {
                Files.createDirectories(fullFolder);
            }
            catch (IOException e)
            {
                throw new OssClientException(e.getMessage(), e);
            }
        }

        Path dest = fullFolder.resolve(fileNm);
        // Checked again because the file name itself may climb out, e.g. ../../x.txt.
        checkInsideRoot(dest);

        try
        {
            // Writes the file at dest, replacing any file already there.
            FileUtils.writeByteArrayToFile(dest.toFile(), data);
        }
        catch (IOException e)
        {
            throw new OssClientException(e.getMessage(), e);
        }

        // The key drops the root's name count from the front: root /data/files (2 names) and dest
        // /data/files/img/a.png (4 names) give subpath(2, 4), which is img/a.png.
        return new StorageInfo().setKey(formatPathToUnixStyle(
                dest.subpath(Paths.get(configProperties.getRootFolder()).getNameCount(), dest.getNameCount())
                        .toString()));
    }

    @Override
    public StorageInfo upload(InputStream inputStream, @NonNull String folder, @NonNull String fileNm)
    {

        super.upload(inputStream, folder, fileNm);

        // windows下将/转为\目录分隔格式
        folder = convertPlatformPath(folder);

        Path fullFolder = Paths.get(configProperties.getRootFolder(), folder);
        checkInsideRoot(fullFolder);
        if (!Files.exists(fullFolder))
        {
            try
            {
                Files.createDirectories(fullFolder);
            }
            catch (IOException e)
            {
                throw new OssClientException(e.getMessage(), e);
            }
        }

        Path dest = fullFolder.resolve(fileNm);
        checkInsideRoot(dest);
        try
        {
            FileUtils.copyInputStreamToFile(inputStream, dest.toFile());
        }
        catch (IOException e)
        {
            throw new OssClientException(e.getMessage(), e);
        }

        return new StorageInfo().setKey(formatPathToUnixStyle(
                dest.subpath(Paths.get(configProperties.getRootFolder()).getNameCount(), dest.getNameCount())
                        .toString()));
    }

    @Override
    public StorageInfo upload(MultipartFile file, @NonNull String folder, String... fileBaseName)
    {

        super.upload(file, folder, fileBaseName);

        // windows下将/转为\目录分隔格式
        folder = convertPlatformPath(folder);

        Path fullFolder = Paths.get(configProperties.getRootFolder(), folder);
        checkInsideRoot(fullFolder);
        if (!Files.exists(fullFolder))
        {
            try
            {
                Files.createDirectories(fullFolder);
            }
            catch (IOException e)
            {
                throw new OssClientException(e.getMessage(), e);
            }
        }

        // The name is the first fileBaseName or a UUID, plus the original extension, and the check
        // after it rejects names that climb out of the folder.
        Path dest = fullFolder.resolve(fileBaseNameProvider(fileBaseName) + fileSuffix(file));
        checkInsideRoot(dest);

        try
        {
            file.transferTo(dest);
        }
        catch (IOException e)
        {
            throw new OssClientException(e.getMessage(), e);
        }

        return new StorageInfo().setKey(formatPathToUnixStyle(
                dest.subpath(Paths.get(configProperties.getRootFolder()).getNameCount(), dest.getNameCount())
                        .toString()));
    }

    @Override
    public void fileToOutputStream(String path, OutputStream outputStream)
    {

        // windows下将/转为\目录分隔格式
        path = convertPlatformPath(path);

        // path is a key as returned by the uploads, resolved under the root; the check rejects
        // keys such as ../other.txt.
        Path fileSrc = Paths.get(configProperties.getRootFolder(), path);
        checkInsideRoot(fileSrc);
        InputStream in;
        try
        {
            in = new FileInputStream(fileSrc.toFile());
        }
        catch (FileNotFoundException e)
        {
            throw new OssClientException(e.getMessage(), e);
        }

        try
        {
            IOUtils.copy(in, outputStream);
        }
        catch (IOException e)
        {
            throw new OssClientException(e.getMessage(), e);
        }
        finally
        {
            // The file stream is closed whether or not the copy succeeded.
            IOUtils.closeQuietly(in);
        }

        if (outputStream != null)
        {
            try
            {
                outputStream.flush();
            }
            catch (IOException e)
            {
                throw new OssClientException(e.getMessage(), e);
            }
        }
        // The caller's stream is closed too, after a successful copy and flush.
        IOUtils.closeQuietly(outputStream);
    }

    private void checkInsideRoot(Path path)
    {
        Path root = Paths.get(configProperties.getRootFolder()).toAbsolutePath().normalize();
        // Both sides are made absolute and normalized, and Path.startsWith compares whole name
        // elements. So with root /data/files, the path /data/files2/a is rejected and
        // /data/files/img/../a.png is accepted.
        if (!path.toAbsolutePath().normalize().startsWith(root))
        {
            throw new IllegalArgumentException(" path not inside root folder ");
        }
    }

    private static String formatPathToUnixStyle(String path)
    {
        // Only Windows paths carry backslashes to rewrite; elsewhere the key is already
        // /-separated.
        if (!SystemUtils.IS_OS_WINDOWS)
        {
            return path;
        }
        return path.replace("\\", "/");
    }

    private static String convertPlatformPath(String path)
    {
        // Only Windows needs the conversion; on other systems / is already the separator.
        if (!SystemUtils.IS_OS_WINDOWS)
        {
            return path;
        }
        return path.replace("/", "\\");
    }

}
