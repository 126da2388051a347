/*
 * Registers one CloudStorageService bean chosen by github-oss.type, and nothing here loads unless
 * that property is present. With the value local, it builds a LocalFileStorageServiceImpl from the
 * file sub-properties. With aliOss, and only when the OSS SDK class is on the classpath, the
 * nested configuration builds an AliOssServiceImpl from the ali sub-properties. Any other value
 * registers no storage bean.
 */
package io.github.vellezo.oss.autoconfigure;

import com.aliyun.oss.OSS;

import io.github.vellezo.oss.config.CloudStorageProperties;
import io.github.vellezo.oss.service.CloudStorageService;
import io.github.vellezo.oss.service.impl.AliOssServiceImpl;
import io.github.vellezo.oss.service.impl.LocalFileStorageServiceImpl;

import lombok.Data;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 配置类
 *
 **/
@Data
@Configuration
@EnableConfigurationProperties(CloudStorageProperties.class)
@ConditionalOnProperty(value = "github-oss.type")
public class CloudStorageAutoConfig
{

    private CloudStorageProperties properties;

    public CloudStorageAutoConfig(CloudStorageProperties properties)
    {
        this.properties = properties;
    }

    @Bean("localStorageService")
    @ConditionalOnProperty(value = "github-oss.type", havingValue = "local")
    public CloudStorageService localStorageService(CloudStorageProperties properties)
    {
        LocalFileStorageServiceImpl cloudStorageService = new LocalFileStorageServiceImpl();
        // Only the file section is handed over; the service reads its root folder on every call,
        // not here.
        cloudStorageService.setConfigProperties(properties.getFile());
        return cloudStorageService;
    }

    /**
     * 阿里云oss自动装载配置对象
     */
    @ConditionalOnClass(OSS.class)
    @ConditionalOnProperty(value = "github-oss.type", havingValue = "aliOss")
    @Configuration
    public static class AliOssStorageServiceConfig
    {
        @Bean("aliOssStorageService")
        public CloudStorageService cloudStorageService(CloudStorageProperties properties)
        {
            AliOssServiceImpl cloudStorageService = new AliOssServiceImpl();
            // Setting the Ali properties builds the OSS client at once, so endpoint and keys are
            // read at startup.
            cloudStorageService.setAliOssProperties(properties.getAli());
            return cloudStorageService;
        }
    }

}
