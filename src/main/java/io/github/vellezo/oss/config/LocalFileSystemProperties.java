package io.github.vellezo.oss.config;

import lombok.Data;

/**
 * 本地盘
 *
 **/
@Data
public class LocalFileSystemProperties
{
    /**
     * 本地盘根目录，文件存储都以这个为基础路径。<br/>
     * 例如 /Users/<br/>
     */
    private String rootFolder;

}
