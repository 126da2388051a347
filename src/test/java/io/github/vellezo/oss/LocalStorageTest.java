/*
 * Tests the local-disk CloudStorageService, with its root folder set inside a per-test temporary
 * directory. Each test runs a fresh application context with type local. One context without a
 * type shows that no service bean is made. The tests cover the keys each upload overload returns,
 * reading objects back through read, and the refusal of bad folders and of paths that leave the
 * root. read is also shared with the Aliyun test.
 */
package io.github.vellezo.oss;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.github.vellezo.oss.exception.OssClientException;
import io.github.vellezo.oss.service.CloudStorageService;
import io.github.vellezo.oss.service.impl.LocalFileStorageServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.mock.web.MockMultipartFile;

class LocalStorageTest
{

    /**
     * Empty configuration, so the runners load only auto-configuration, which is therefore where
     * the storage service bean comes from.
     */
    @EnableAutoConfiguration
    static class App
    {
    }

    @TempDir
    Path tmp;

    /**
     * Carries no storage properties; local() adds them, and the bare runner shows what happens
     * without them.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(App.class);

    private ApplicationContextRunner local()
    {
        // The root is a subfolder of tmp, so anything written outside the root would land directly
        // under tmp, where the refusal test looks.
        return runner.withPropertyValues("github-oss.type=local", "github-oss.file.root-folder=" + tmp.resolve("root"));
    }

    /**
     * Copies the whole object into memory and decodes it as UTF-8; any exception from the service
     * passes straight to the caller.
     */
    static String read(CloudStorageService service, String key)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.fileToOutputStream(key, out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void typeChoosesTheService()
    {
        local().run(context -> assertThat(context).getBean(CloudStorageService.class)
                .isInstanceOf(LocalFileStorageServiceImpl.class));
        // Without github-oss.type no CloudStorageService bean is registered at all.
        runner.run(context -> assertThat(context).doesNotHaveBean(CloudStorageService.class));
    }

    @Test
    void uploadsReadBack()
    {
        local().run(context ->
        {
            CloudStorageService service = context.getBean(CloudStorageService.class);
            assertThat(service.upload("one".getBytes(), "docs/a", "b.txt").getKey()).isEqualTo("docs/a/b.txt");
            assertThat(tmp.resolve("root/docs/a/b.txt")).hasContent("one");
            assertThat(read(service, "docs/a/b.txt")).isEqualTo("one");

            // An empty folder yields a key with no leading slash.
            assertThat(service.upload(new ByteArrayInputStream("two".getBytes()), "", "c.txt").getKey())
                    .isEqualTo("c.txt");
            assertThat(read(service, "c.txt")).isEqualTo("two");

            MockMultipartFile file = new MockMultipartFile("file", "photo.png", null, "three".getBytes());
            String key = service.upload(file, "docs").getKey();
            assertThat(key).matches("docs/[0-9a-f]{32}\\.png");
            assertThat(read(service, key)).isEqualTo("three");
            // A given name without an extension gets the original file's extension, so "named"
            // becomes named.png.
            assertThat(service.upload(file, "docs", "named").getKey()).isEqualTo("docs/named.png");
            assertThat(read(service, "docs/named.png")).isEqualTo("three");
        });
    }

    @Test
    void badFoldersAndPathsOutsideRootAreRefused()
    {
        local().run(context ->
        {
            CloudStorageService service = context.getBean(CloudStorageService.class);
            byte[] data = "x".getBytes();
            // Null, absolute and backslash folders each fail with a message mentioning the folder.
            for (String folder : new String[] { null, "/abs", "\\abs", "a\\b" })
            {
                assertThatThrownBy(() -> service.upload(data, folder, "x.txt")).hasMessageContaining("folder");
            }
            // A dot-dot segment in the folder, in the name, or in the multipart file's given name
            // is rejected as IllegalArgumentException.
            assertThatThrownBy(() -> service.upload(data, "../out", "x.txt"))
                    .isInstanceOf(IllegalArgumentException.class);
            assertThatThrownBy(() -> service.upload(new ByteArrayInputStream(data), "a", "../../out.txt"))
                    .isInstanceOf(IllegalArgumentException.class);
            assertThatThrownBy(() -> service.upload(new MockMultipartFile("f", data), "a", "../../out"))
                    .isInstanceOf(IllegalArgumentException.class);
            // With the root at tmp/root, folder ../out resolves to tmp/out and a/../../out.txt to
            // tmp/out.txt, so these checks confirm nothing was written outside.
            assertThat(tmp.resolve("out")).doesNotExist();
            assertThat(tmp.resolve("out.txt")).doesNotExist();

            // Reads apply the same root check, while a missing file inside the root fails as
            // OssClientException instead.
            assertThatThrownBy(() -> read(service, "../secret")).isInstanceOf(IllegalArgumentException.class);
            assertThatThrownBy(() -> read(service, "missing.txt")).isInstanceOf(OssClientException.class);
        });
    }

}
