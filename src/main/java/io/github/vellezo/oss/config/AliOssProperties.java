/*
 * Holds the endpoint, credentials and bucket bound under github-oss.ali for Aliyun OSS.
 */
package io.github.vellezo.oss.config;

import lombok.Data;

/**
 * 阿里云oss
 *
 **/
@Data
public class AliOssProperties
{
    private String endpoint;

    private String accessKeyId;

    private String accessKeySecret;

    private String bucketName;

}
