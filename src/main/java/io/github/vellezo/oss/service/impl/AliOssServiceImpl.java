/*
 * Stores files as objects in one Aliyun OSS bucket. Setting the properties builds the shared OSS
 * client, which every upload and download then uses, and destroy shuts it down when the bean is
 * disposed. Each upload runs the parent's argument checks, joins folder and name into an object
 * key with / separators, puts the object and returns that key. fileToOutputStream reads an object
 * back by its key, and SDK and IO failures surface as OssClientException.
 */
package io.github.vellezo.oss.service.impl;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.PutObjectRequest;

import io.github.vellezo.oss.config.AliOssProperties;
import io.github.vellezo.oss.exception.OssClientException;
import io.github.vellezo.oss.model.StorageInfo;
import io.github.vellezo.oss.service.CloudStorageServiceAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.io.IOUtils;
import org.springframework.lang.NonNull;
import org.springframework.web.multipart.MultipartFile;

/**
 * 阿里云oss接入
 *
 **/
@Data
@EqualsAndHashCode(callSuper = true)
public class AliOssServiceImpl extends CloudStorageServiceAdapter
{

    private AliOssProperties aliOssProperties;

    private OSS client;

    public void setAliOssProperties(AliOssProperties aliOssProperties)
    {
        this.aliOssProperties = aliOssProperties;
        // The client exists only after this setter runs, and the upload and download methods call
        // it directly.
        client = new OSSClientBuilder().build(aliOssProperties.getEndpoint(), aliOssProperties.getAccessKeyId(),
                aliOssProperties.getAccessKeySecret());
    }

    @Override
    public StorageInfo upload(byte[] data, @NonNull String folder, @NonNull String fileNm)
    {

        super.upload(data, folder, fileNm);

        // The key always takes / as its separator, even where the platform Path uses a
        // backslash.
        String dest = Paths.get(folder).resolve(fileNm).toString().replace(File.separatorChar, '/');

        try
        {
            client.putObject(aliOssProperties.getBucketName(), dest, new ByteArrayInputStream(data));
        }
        catch (Exception e)
        {
            throw new OssClientException(e.getMessage(), e);
        }

        return new StorageInfo().setKey(dest);
    }

    @Override
    public StorageInfo upload(InputStream inputStream, @NonNull String folder, @NonNull String fileNm)
    {

        super.upload(inputStream, folder, fileNm);

        // Same key rule as the byte upload: folder img/avatar and name a.png give
        // img/avatar/a.png, and an empty folder gives just a.png.
        String dest = Paths.get(folder).resolve(fileNm).toString().replace(File.separatorChar, '/');

        try
        {
            client.putObject(aliOssProperties.getBucketName(), dest, inputStream);
        }
        catch (Exception e)
        {
            throw new OssClientException(e.getMessage(), e);
        }

        return new StorageInfo().setKey(dest);
    }

    @Override
    public StorageInfo upload(MultipartFile file, @NonNull String folder, String... fileBaseName)
    {

        super.upload(file, folder, fileBaseName);

        // The name is the first fileBaseName or a UUID, plus the original file's extension, e.g.
        // folder docs, base name cv and upload cv.PDF give docs/cv.PDF.
        String dest = Paths.get(folder).resolve(fileBaseNameProvider(fileBaseName) + fileSuffix(file)).toString()
                .replace(File.separatorChar, '/');

        try
        {
            // IOException from opening the multipart stream and SDK runtime errors are both wrapped.
            client.putObject(new PutObjectRequest(aliOssProperties.getBucketName(), dest, file.getInputStream()));
        }
        catch (Exception e)
        {
            throw new OssClientException(e.getMessage(), e);
        }

        return new StorageInfo().setKey(dest);
    }

    @Override
    public void fileToOutputStream(String path, OutputStream outputStream)
    {

        try
        {
            // The path is used as the object key directly, without the folder validation the
            // uploads apply.
            // The object is closed when the copy ends or fails, which releases its connection.
            try (OSSObject object = client.getObject(new GetObjectRequest(aliOssProperties.getBucketName(), path)))
            {
                IOUtils.copy(object.getObjectContent(), outputStream);
            }
        }
        catch (Exception e)
        {
            throw new OssClientException(e.getMessage(), e);
        }
        // Flushing and closing happen only after a successful copy, so on failure the caller's
        // stream is left open for the caller to handle.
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
        // The caller's stream is closed here, so it cannot be written to after this returns.
        IOUtils.closeQuietly(outputStream);
    }

    @Override
    public void destroy() throws Exception
    {
        // Spring calls this on disposal because the service is a DisposableBean; the null check
        // covers a bean whose properties were never set.
        if(client != null){
            client.shutdown();
        }
    }
}
