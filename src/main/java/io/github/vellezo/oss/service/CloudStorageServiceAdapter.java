/*
 * Base class for storage backends: its upload methods only check arguments and return null, so
 * subclasses call super first and then store the data themselves. It also supplies naming helpers
 * for the stored file's base name, its suffix and the last path segment, plus an empty destroy
 * hook that backends holding a client override.
 */
package io.github.vellezo.oss.service;

import io.github.vellezo.oss.model.StorageInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.springframework.lang.NonNull;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 空实现，方便具体存储实现少些模版代码
 *
 **/
public class CloudStorageServiceAdapter implements CloudStorageService{

    @Override
    public StorageInfo upload(byte[] data, @NonNull String folder, @NonNull String fileNm)
    {

        // An empty folder passes, so the file lands at the top of the store.
        validateFolder(folder);
        Objects.requireNonNull(fileNm, " fileNm not null");

        return null;
    }

    @Override
    public StorageInfo upload(InputStream inputStream, @NonNull String folder, @NonNull String fileNm)
    {

        validateFolder(folder);
        Objects.requireNonNull(fileNm, " fileNm not null");

        return null;
    }

    @Override
    public StorageInfo upload(MultipartFile file, @NonNull String folder, String... fileBaseName)
    {

        // fileBaseName is not checked here; fileBaseNameProvider handles an empty array.
        Objects.requireNonNull(file, " file not null");
        validateFolder(folder);

        return null;
    }

    @Override
    public void fileToOutputStream(String path, OutputStream outputStream)
    {

    }

    /**
     * 默认存储文件名称生产 uuid
     */
    protected static String fileBaseNameProvider(String... fileBaseName)
    {
        String baseName;
        // Only the first given name is used; with none, a random UUID with its dashes removed
        // gives a 32-character hex name.
        if (fileBaseName.length > 0)
        {
            baseName = fileBaseName[0];
        }
        else
        {
            baseName = UUID.randomUUID().toString().replace("-", "");
        }
        return baseName;
    }

    protected static String fileSuffix(MultipartFile file)
    {
        String originNm = file.getOriginalFilename();
        if(null == originNm){
            return "";
        }
        String ext = FilenameUtils.getExtension(originNm);
        // Yields the last extension with its dot, e.g. report.tar.gz gives .gz; a name without an
        // extension gives an empty suffix.
        if(StringUtils.isEmpty(ext)){
            return "";
        }
        return "." + ext;
    }
    /**
     * Rejects a null folder, a folder beginning with / or \\, and folders containing \\
     */
    private static void validateFolder(String folder)
    {

        // The backslash checks run only for non-empty folders; a leading \ is caught by the
        // startsWith branch, while a\b reaches the contains branch.
        if (StringUtils.isEmpty(folder))
        {
            if (null == folder)
            {
                throw new RuntimeException(" folder not null , maybe folder \"\"  ");
            }
        }
        else if(folder.startsWith("/") || folder.startsWith("\\"))
        {
            throw new RuntimeException(
                    " folder not startsWith / or \\  maybe folder test/a/b  ");

        }else if(folder.contains("\\"))
        {
            throw new RuntimeException(
                    " folder not contains win path \\ user linux \"/\" maybe folder test/a/b ");

        }
    }

    /**
     * Returns the part after the last / or \, e.g. img/a.png gives a.png.
     */
    protected static String fileName(String path){
        return FilenameUtils.getName(path);
    }

    @Override
    public void destroy() throws Exception
    {
        // 当做client 关闭的hook
    }
}
