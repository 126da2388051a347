/*
 * Exposes HTTP upload and download of files through an injected CloudStorageService. POST /files
 * passes the multipart file and folder to the service and returns the resulting StorageInfo. It
 * uses the overload that keeps a given name, or the one that picks a name itself. GET /files
 * streams the object at the given key straight into the servlet response body.
 */
package io.github.vellezo.oss.example;

import io.github.vellezo.oss.model.StorageInfo;
import io.github.vellezo.oss.service.CloudStorageService;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传下载
 *
 **/
@RestController
public class FileController
{

    private final CloudStorageService cloudStorageService;

    public FileController(CloudStorageService cloudStorageService)
    {
        this.cloudStorageService = cloudStorageService;
    }

    @PostMapping("/files")
    public StorageInfo upload(@RequestParam("file") MultipartFile file, @RequestParam("folder") String folder,
            @RequestParam(value = "name", required = false) String name)
    {
        // The name parameter is optional, so a missing one arrives as null and selects the
        // two-argument upload, which makes up the file name.
        if (name == null)
        {
            return cloudStorageService.upload(file, folder);
        }
        return cloudStorageService.upload(file, folder, name);
    }

    @GetMapping("/files")
    public void download(@RequestParam("path") String path, HttpServletResponse response) throws IOException
    {
        cloudStorageService.fileToOutputStream(path, response.getOutputStream());
    }

}
