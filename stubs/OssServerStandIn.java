/*
 * Stand-in for the Alibaba Cloud OSS server, for the tests and the example only: the real
 * service cannot be reached here. It listens on 127.0.0.1 and answers, path-style, the two
 * calls that AliOssServiceImpl makes through the SDK:
 *   PUT /<bucket>/<key>  stores the body as <dir>/<bucket>/<key> and answers its ETag;
 *   GET /<bucket>/<key>  answers the stored bytes.
 * A bucket is a folder under <dir>. A missing bucket or key answers 404 with OSS's XML error
 * body. Signatures are not checked.
 *
 * Run: java stubs/OssServerStandIn.java <port> <dir>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;

public class OssServerStandIn
{

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("OSS stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Starts the server on the given port (0 for a free one) over the folder dir.
     */
    public static HttpServer start(int port, Path dir) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Path root = dir.toAbsolutePath().normalize();
        server.createContext("/", exchange ->
        {
            try (exchange)
            {
                handle(exchange, root);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path root) throws IOException
    {
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        exchange.getResponseHeaders().set("x-oss-request-id", requestId);
        String[] parts = exchange.getRequestURI().getPath().substring(1).split("/", 2);
        Path bucket = root.resolve(parts[0]).normalize();
        if (parts[0].isEmpty() || !root.equals(bucket.getParent()) || !Files.isDirectory(bucket))
        {
            error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist.", requestId);
            return;
        }
        Path object = bucket.resolve(parts.length > 1 ? parts[1] : "").normalize();
        if (!object.startsWith(bucket) || object.equals(bucket))
        {
            error(exchange, 400, "InvalidObjectName", "The specified object is not valid.", requestId);
            return;
        }
        switch (exchange.getRequestMethod())
        {
            case "PUT":
                byte[] body = exchange.getRequestBody().readAllBytes();
                Files.createDirectories(object.getParent());
                Files.write(object, body);
                exchange.getResponseHeaders().set("ETag", etag(body));
                exchange.sendResponseHeaders(200, -1);
                break;
            case "GET":
                if (!Files.isRegularFile(object))
                {
                    error(exchange, 404, "NoSuchKey", "The specified key does not exist.", requestId);
                    return;
                }
                // This stub ignores a Range header and always sends the whole object, unlike OSS,
                // which returns the requested range.
                byte[] data = Files.readAllBytes(object);
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.getResponseHeaders().set("ETag", etag(data));
                exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
                exchange.getResponseBody().write(data);
                break;
            default:
                // Here DELETE, HEAD and other methods get 405, unlike OSS, which serves them.
                error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed.", requestId);
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message, String requestId)
            throws IOException
    {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String etag(byte[] data)
    {
        try
        {
            return "\"" + HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(data)) + "\"";
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

}
