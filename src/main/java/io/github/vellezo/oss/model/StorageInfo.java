package io.github.vellezo.oss.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 存储对象信息
 *
 **/
@Data
@Accessors(chain = true)
public class StorageInfo
{
    /**
     * 存储对象的key，即相对存储根的路径
     */
    private String key;

}
