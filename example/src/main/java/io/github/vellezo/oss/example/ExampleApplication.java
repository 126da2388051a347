/*
 * Boots the example Spring application; component scanning from this package picks up the file
 * controller beside it.
 */
package io.github.vellezo.oss.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用
 *
 **/
@SpringBootApplication
public class ExampleApplication
{

    public static void main(String[] args)
    {
        SpringApplication.run(ExampleApplication.class, args);
    }

}
