package io.github.vellezo.oss.service;

import io.github.vellezo.oss.exception.OssClientException;
import io.github.vellezo.oss.model.StorageInfo;

import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.lang.NonNull;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件云存储的所有操作<br/>
 *
 **/
public interface CloudStorageService extends DisposableBean {

    /**
     * 存储
     *
     * @param data   文件数据
     * @param folder 存储目录
     * @param fileNm 存储文件名称
     * @return 存储包含对象信息
     */
    StorageInfo upload(byte[] data, @NonNull String folder, @NonNull String fileNm) throws OssClientException;

    /**
     * 存储
     *
     * @param inputStream 文件流
     * @param folder      存储目录
     * @param fileNm      存储文件名称
     * @return 存储包含对象信息
     */
    StorageInfo upload(InputStream inputStream, @NonNull String folder, @NonNull String fileNm) throws OssClientException;

    /**
     * 存储
     *
     * @param file         文件
     * @param folder       存储目录
     * @param fileBaseName 文件基名称。默认为uuid值
     * @return 存储包含对象信息
     */
    StorageInfo upload(MultipartFile file, @NonNull String folder, String... fileBaseName) throws OssClientException;

    /**
     * 云端文件复制到输出流<br/>
     *
     * @param path         目标文件路径
     * @param outputStream 输出流
     */
    void fileToOutputStream(String path, OutputStream outputStream) throws OssClientException;
}
