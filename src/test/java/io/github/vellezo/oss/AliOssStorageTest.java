/*
 * Tests the Aliyun OSS-backed CloudStorageService against a loopback HTTP server that keeps each
 * bucket as a folder in a temporary directory, so stored objects can be checked on disk. Each test
 * builds a fresh application context with type aliOss, the server's endpoint and a bucket name,
 * and uses the service inside that context's run. The server starts once before all tests and
 * stops after them. The "bucket" folder is created first because the server answers any request
 * for a bucket without a folder as a missing bucket.
 */
package io.github.vellezo.oss;

import static io.github.vellezo.oss.LocalStorageTest.read;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.spy;

import com.aliyun.oss.OSS;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.OSSObject;
import com.sun.net.httpserver.HttpServer;

import io.github.vellezo.oss.exception.OssClientException;
import io.github.vellezo.oss.service.CloudStorageService;
import io.github.vellezo.oss.service.impl.AliOssServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.mock.web.MockMultipartFile;

import stubs.OssServerStandIn;

class AliOssStorageTest
{

    @TempDir
    static Path dir;

    static HttpServer server;

    @BeforeAll
    static void startServer() throws Exception
    {
        Files.createDirectory(dir.resolve("bucket"));
        // Port 0 lets the system pick a free port, which aliOss reads back through
        // server.getAddress() to build the endpoint.
        server = OssServerStandIn.start(0, dir);
    }

    @AfterAll
    static void stopServer()
    {
        server.stop(0);
    }

    /**
     * Reuses LocalStorageTest.App for auto-configuration; the bucket argument lets a test name a
     * folder that does not exist on the server.
     */
    private ApplicationContextRunner aliOss(String bucket)
    {
        return new ApplicationContextRunner().withUserConfiguration(LocalStorageTest.App.class).withPropertyValues(
                "github-oss.type=aliOss", "github-oss.ali.endpoint=http://127.0.0.1:" + server.getAddress().getPort(),
                "github-oss.ali.access-key-id=id", "github-oss.ali.access-key-secret=secret",
                "github-oss.ali.bucket-name=" + bucket);
    }

    @Test
    void typeChoosesTheServiceAndCloseShutsTheClientDown()
    {
        CloudStorageService[] service = new CloudStorageService[1];
        // The service escapes the lambda through a one-element array so it can still be called
        // after run has closed the context.
        aliOss("bucket").run(context ->
        {
            assertThat(context).getBean(CloudStorageService.class).isInstanceOf(AliOssServiceImpl.class);
            service[0] = context.getBean(CloudStorageService.class);
            service[0].upload("open".getBytes(), "", "open.txt");
        });
        // Once the context is closed the service's client is expected to be shut down, so the
        // upload fails as OssClientException and nothing reaches the server's disk.
        assertThatThrownBy(() -> service[0].upload("closed".getBytes(), "", "closed.txt"))
                .isInstanceOf(OssClientException.class);
        assertThat(dir.resolve("bucket/closed.txt")).doesNotExist();
    }

    @Test
    void uploadsReadBack()
    {
        aliOss("bucket").run(context ->
        {
            CloudStorageService service = context.getBean(CloudStorageService.class);
            // The key joins folder and name with a slash, and the server stores the object at
            // bucket/folder/name.
            assertThat(service.upload("one".getBytes(), "docs/a", "b.txt").getKey()).isEqualTo("docs/a/b.txt");
            assertThat(dir.resolve("bucket/docs/a/b.txt")).hasContent("one");
            assertThat(read(service, "docs/a/b.txt")).isEqualTo("one");

            assertThat(service.upload(new ByteArrayInputStream("two".getBytes()), "docs", "c.txt").getKey())
                    .isEqualTo("docs/c.txt");
            assertThat(read(service, "docs/c.txt")).isEqualTo("two");

            // Without a name the service makes a 32-hex-digit name and keeps the original
            // extension, here .png.
            String key = service.upload(new MockMultipartFile("file", "photo.png", null, "three".getBytes()), "docs")
                    .getKey();
            assertThat(key).matches("docs/[0-9a-f]{32}\\.png");
            assertThat(read(service, key)).isEqualTo("three");
        });
    }

    @Test
    void serverErrorsAreWrapped()
    {
        // A GET for an unstored key gets the server's 404 NoSuchKey reply, whose message text the
        // wrapped exception carries.
        aliOss("bucket").run(context -> assertThatThrownBy(
                () -> read(context.getBean(CloudStorageService.class), "never/stored.txt"))
                .isInstanceOf(OssClientException.class).hasMessageContaining("key does not exist"));
        // "missing" has no folder under the server's directory, so the upload is answered with
        // NoSuchBucket.
        aliOss("missing").run(context -> assertThatThrownBy(() -> context.getBean(CloudStorageService.class)
                .upload(new MockMultipartFile("file", "a.txt", null, "x".getBytes()), "docs"))
                .isInstanceOf(OssClientException.class).hasMessageContaining("bucket does not exist"));
    }

    /**
     * Checks that when copying an object to the output stream fails partway, the service still
     * closes the content stream it got from the client.
     */
    @Test
    void failedDownloadClosesTheObject()
    {
        aliOss("bucket").run(context ->
        {
            AliOssServiceImpl service = context.getBean(AliOssServiceImpl.class);
            service.upload("one".getBytes(), "", "d.txt");
            boolean[] closed = { false };
            // The spy keeps the real getObject call to the server but swaps the object's content
            // for a wrapper that records when it is closed.
            OSS client = spy(service.getClient());
            doAnswer(call ->
            {
                OSSObject object = (OSSObject) call.callRealMethod();
                object.setObjectContent(new FilterInputStream(object.getObjectContent())
                {
                    @Override
                    public void close() throws IOException
                    {
                        closed[0] = true;
                        super.close();
                    }
                });
                return object;
            }).when(client).getObject(any(GetObjectRequest.class));
            // Puts the spy into the service bean so its next download goes through the recording
            // stream.
            service.setClient(client);
            OutputStream gone = new OutputStream()
            {
                @Override
                public void write(int b) throws IOException
                {
                    // Every write throws, as when the receiving side disconnects mid-download.
                    throw new IOException("client gone");
                }
            };
            assertThatThrownBy(() -> service.fileToOutputStream("d.txt", gone)).isInstanceOf(OssClientException.class);
            assertThat(closed[0]).isTrue();
        });
    }

}
