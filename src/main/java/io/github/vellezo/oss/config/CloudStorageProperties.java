package io.github.vellezo.oss.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 存储配置，前缀 github-oss
 *
 **/
@Data
@ConfigurationProperties(prefix = "github-oss")
public class CloudStorageProperties
{
    /**
     * 存储类型：local 或 aliOss
     */
    private String type;

    /**
     * 本地盘配置
     */
    private LocalFileSystemProperties file;

    /**
     * 阿里云oss配置
     */
    private AliOssProperties ali;

}
