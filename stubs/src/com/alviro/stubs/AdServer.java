// Stand-in for the ad server, for runs and tests on this machine; not part of the SDK.
package com.alviro.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves one folder on 127.0.0.1. POST /site/&lt;token&gt; answers 200 with the folder's
 * &lt;banner_type&gt;.json or .xml, else 204; any other request gets the file at its path, else 404. In
 * text files {server} becomes {@link #baseUrl()}. Every request is kept and printed as one line:
 * method, path with query, form body.
 * <p>
 * A plain socket server, because com.sun.net.httpserver sends "Content-type", and the SDK looks up
 * "Content-Type" case-sensitively in the JDK's HttpURLConnection headers (ImageDecoder).
 */
public final class AdServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final int port;
    private final File folder;
    private final List<String> requests = new ArrayList<String>();
    private ServerSocket socket;
    private Thread acceptor;

    /** port 0 takes any free one. */
    public AdServer(int port, File folder) {
        this.port = port;
        this.folder = folder;
    }

    public void start() throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "AdServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Returns once no new request can come in. */
    public void stop() throws IOException, InterruptedException {
        socket.close();
        acceptor.join();
    }

    /** "http://127.0.0.1:PORT/", the value for the alviro.adServerUrl property. */
    public String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    /** The request lines so far, oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void clearRequests() {
        synchronized (requests) {
            requests.clear();
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "AdServer client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // stop() closed the socket.
            }
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            int length = 0;
            for (String header = readLine(in); header.length() > 0; header = readLine(in)) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring("content-length:".length()).trim());
                }
            }
            byte[] body = new byte[length];
            new DataInputStream(in).readFully(body);
            String method = requestLine[0];
            String target = requestLine.length > 1 ? requestLine[1] : "/";
            String form = new String(body, UTF8);
            log(method + " " + target + (form.length() > 0 ? " " + form : ""));

            String path = target.split("\\?", 2)[0];
            if ("POST".equals(method) && path.startsWith("/site/")) {
                String type = formValue(form, "banner_type");
                File file = null;
                if (type != null) {
                    file = find(type + ".json");
                    if (file == null) {
                        file = find(type + ".xml");
                    }
                }
                respond(client, file, 204);
            } else {
                respond(client, find(path.substring(1)), 404);
            }
        } catch (IOException e) {
            System.out.println("AdServer: " + e);
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
                // Nothing left to do with this client.
            }
        }
    }

    private void log(String line) {
        System.out.println("AdServer: " + line);
        synchronized (requests) {
            requests.add(line);
        }
    }

    /** The folder's file of that name, or null when there is none (or it lies outside the folder). */
    private File find(String name) throws IOException {
        File file = new File(folder, name);
        boolean inside = file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
        return inside && file.isFile() ? file : null;
    }

    private void respond(Socket client, File file, int missingCode) throws IOException {
        int code = file != null ? 200 : missingCode;
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code)
                .append(code == 200 ? " OK" : code == 204 ? " No Content" : " Not Found").append("\r\n");
        byte[] body = new byte[0];
        if (file != null) {
            String type = contentType(file.getName());
            body = Files.readAllBytes(file.toPath());
            if (!type.startsWith("image/") && !type.startsWith("video/") && !type.endsWith("octet-stream")) {
                body = new String(body, UTF8).replace("{server}", baseUrl()).getBytes(UTF8);
            }
            head.append("Content-Type: ").append(type).append("\r\n");
        }
        if (code != 204) {
            head.append("Content-Length: ").append(body.length).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        OutputStream out = client.getOutputStream();
        out.write(head.toString().getBytes(UTF8));
        out.write(body);
        out.flush();
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (extension.equals("png")) return "image/png";
        if (extension.equals("jpg") || extension.equals("jpeg")) return "image/jpeg";
        if (extension.equals("html")) return "text/html";
        if (extension.equals("xml")) return "text/xml";
        if (extension.equals("json")) return "application/json";
        if (extension.equals("js")) return "application/javascript";
        if (extension.equals("mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static String formValue(String form, String key) throws IOException {
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && URLDecoder.decode(parts[0], "UTF-8").equals(key)) {
                return URLDecoder.decode(parts[1], "UTF-8");
            }
        }
        return null;
    }

    /** One header line as ISO-8859-1 text, without its CR LF; "" at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), Charset.forName("ISO-8859-1"));
    }

    /** Runs alone: {@code java -cp ... com.alviro.stubs.AdServer <port> <folder>}. */
    public static void main(String[] args) throws Exception {
        AdServer server = new AdServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("AdServer: serving " + args[1] + " at " + server.baseUrl());
        server.acceptor.join();
    }
}
