// Stand-in for Google Drive (Google's service cannot be had here): a small replacement of the Drive v3 calls the app's Drive client makes, written from those requests, keeping the files in a folder on this machine and answering on 127.0.0.1 over plain http.
package driveserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Drive v3 in the appDataFolder space, as GoogleDriveSessionSyncProvider uses it: files.list with
 * the q terms {@code name='…'}, {@code mimeType='…'}, {@code '…' in parents} and
 * {@code trashed=false} joined by "and", in pages of pageSize (100) with nextPageToken;
 * files.create of a folder (metadata only); files.create and files.update with a resumable upload
 * (the session URI in Location, then PUTs with Content-Range, answered 308 with Range until the
 * last byte is in); files.get with alt=media and a Range (206 with Content-Range); files.delete,
 * which takes a folder with all it holds. A new file's parent must exist (appDataFolder or an id),
 * as Drive requires. Errors come back as Drive's error JSON. Every request needs a bearer token;
 * any token is taken, as the sign-in stand-in hands them out.
 *
 * Each file is kept as two entries of the folder: {@code <id>.json} with its metadata and
 * {@code <id>} with its content, so the files outlive the server.
 *
 * Start it with {@code main} (port, 8090 by default, and folder), or from a test with
 * {@code new DriveServer(port, folder).start()}, and point the app at {@link #getRootUrl()}
 * through the system property strip.drive.rootUrl.
 */
public class DriveServer {
    private static final String FolderMimeType = "application/vnd.google-apps.folder";
    private static final String AppDataFolder = "appDataFolder";
    private static final int PageSize = 100;
    private static final Pattern Term = Pattern.compile(
            "(name|mimeType)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'|'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|trashed\\s*=\\s*(true|false)");
    private static final Pattern And = Pattern.compile("\\s+and\\s+");
    private static final Pattern ContentRange = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\d+|\\*)");
    private static final DateTimeFormatter Rfc3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final Gson gson = new Gson();
    private final File folder;
    private final HttpServer server;
    private final Map<String, Upload> uploads = new HashMap<>();

    /** One file's metadata, as Drive answers it. */
    private static class DriveFile {
        String kind = "drive#file";
        String id;
        String name;
        String mimeType;
        List<String> parents;
        String createdTime;
        String modifiedTime;
        String size;
    }

    /** A resumable upload between its session URI and its last byte. */
    private static class Upload {
        DriveFile metadata;
        String existingId;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    /** A Drive error: the status and the reason, with the message. */
    private static class DriveException extends Exception {
        final int status;
        final String reason;

        DriveException(int status, String reason, String message) {
            super(message);
            this.status = status;
            this.reason = reason;
        }
    }

    public DriveServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public DriveServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The root URL to give the Drive client, for example http://127.0.0.1:8090/. */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File folder = new File(args.length > 1 ? args[1] : "drive-data");
        DriveServer server = new DriveServer(port, folder).start();
        System.out.println("Drive server keeping files in " + folder.getAbsolutePath() + ", listening on " + server.getRootUrl());
        System.out.println("Point the app at it with -Dstrip.drive.rootUrl=" + server.getRootUrl());
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- routes

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
                throw new DriveException(401, "authError", "Request is missing required authentication credential.");
            }
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) {
                method = override;
            }
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseParameters(exchange.getRequestURI().getRawQuery());
            String upload = "/upload/drive/v3/files";
            String files = "/drive/v3/files";

            if (path.startsWith(upload) && query.containsKey("upload_id") && "PUT".equals(method)) {
                receiveChunk(exchange, query.get("upload_id"));
            } else if (path.equals(upload) && "POST".equals(method)) {
                beginUpload(exchange, null);
            } else if (path.startsWith(upload + "/") && "PATCH".equals(method)) {
                beginUpload(exchange, find(path.substring(upload.length() + 1)).id);
            } else if (path.equals(files) && "GET".equals(method)) {
                list(exchange, query);
            } else if (path.equals(files) && "POST".equals(method)) {
                DriveFile file = gson.fromJson(new String(readBody(exchange), StandardCharsets.UTF_8), DriveFile.class);
                respond(exchange, 200, gson.toJson(save(file, null, new byte[0])));
            } else if (path.startsWith(files + "/") && "GET".equals(method)) {
                DriveFile file = find(path.substring(files.length() + 1));
                if ("media".equals(query.get("alt"))) {
                    download(exchange, file);
                } else {
                    respond(exchange, 200, gson.toJson(file));
                }
            } else if (path.startsWith(files + "/") && "DELETE".equals(method)) {
                delete(find(path.substring(files.length() + 1)));
                exchange.sendResponseHeaders(204, -1);
            } else {
                throw new DriveException(404, "notFound", "Not Found");
            }
        } catch (DriveException e) {
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("domain", "global");
            detail.put("reason", e.reason);
            detail.put("message", e.getMessage());
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("code", e.status);
            error.put("message", e.getMessage());
            error.put("errors", Collections.singletonList(detail));
            respond(exchange, e.status, gson.toJson(Collections.singletonMap("error", error)));
        } finally {
            exchange.close();
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException, DriveException {
        Predicate<DriveFile> q = parseQuery(query.getOrDefault("q", ""));
        List<DriveFile> matches = new ArrayList<>();
        for (DriveFile file : all()) {
            if (q.test(file)) {
                matches.add(file);
            }
        }
        int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : PageSize;
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int end = Math.min(matches.size(), start + pageSize);
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("kind", "drive#fileList");
        if (end < matches.size()) {
            page.put("nextPageToken", Integer.toString(end));
        }
        page.put("files", matches.subList(Math.min(start, end), end));
        respond(exchange, 200, gson.toJson(page));
    }

    /** The q terms joined by "and", each of which must hold; nothing here is ever in the trash. */
    private static Predicate<DriveFile> parseQuery(String q) throws DriveException {
        Predicate<DriveFile> all = file -> true;
        String terms = q.trim();
        Matcher term = Term.matcher(terms);
        Matcher and = And.matcher(terms);
        int position = 0;
        while (position < terms.length()) {
            term.region(position, terms.length());
            if (!term.lookingAt()) {
                throw new DriveException(400, "invalid", "Invalid Value");
            }
            if ("name".equals(term.group(1))) {
                String name = unquote(term.group(2));
                all = all.and(file -> name.equals(file.name));
            } else if ("mimeType".equals(term.group(1))) {
                String mimeType = unquote(term.group(2));
                all = all.and(file -> mimeType.equals(file.mimeType));
            } else if (term.group(3) != null) {
                String parent = unquote(term.group(3));
                all = all.and(file -> file.parents != null && file.parents.contains(parent));
            } else if ("true".equals(term.group(4))) {
                all = file -> false;
            }
            position = term.end();
            and.region(position, terms.length());
            if (position < terms.length()) {
                if (!and.lookingAt()) {
                    throw new DriveException(400, "invalid", "Invalid Value");
                }
                position = and.end();
            }
        }
        return all;
    }

    private void beginUpload(HttpExchange exchange, String existingId) throws IOException {
        Upload upload = new Upload();
        upload.metadata = gson.fromJson(new String(readBody(exchange), StandardCharsets.UTF_8), DriveFile.class);
        upload.existingId = existingId;
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        uploads.put(uploadId, upload);
        String path = existingId == null ? "upload/drive/v3/files" : "upload/drive/v3/files/" + existingId;
        exchange.getResponseHeaders().set("Location", getRootUrl() + path + "?uploadType=resumable&upload_id=" + uploadId);
        exchange.sendResponseHeaders(200, -1);
    }

    /** Takes the bytes that follow those received; the last one ends the upload with the file. */
    private void receiveChunk(HttpExchange exchange, String uploadId) throws IOException, DriveException {
        Upload upload = uploads.get(uploadId);
        if (upload == null) {
            throw new DriveException(404, "notFound", "No upload session: " + uploadId);
        }
        byte[] body = readBody(exchange);
        Matcher range = ContentRange.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
        if (!range.matches()) {
            throw new DriveException(400, "badContent", "Invalid Content-Range");
        }
        if (range.group(2) != null && Long.parseLong(range.group(2)) == upload.received.size()) {
            upload.received.write(body);
        }
        long total = "*".equals(range.group(4)) ? -1 : Long.parseLong(range.group(4));
        if (total == upload.received.size()) {
            uploads.remove(uploadId);
            respond(exchange, 200, gson.toJson(save(upload.metadata, upload.existingId, upload.received.toByteArray())));
            return;
        }
        if (upload.received.size() > 0) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.received.size() - 1));
        }
        exchange.sendResponseHeaders(308, -1);
    }

    /** Sends the asked range (all of it without one): 206 with Content-Range, or 200. */
    private void download(HttpExchange exchange, DriveFile file) throws IOException {
        File content = new File(folder, file.id);
        long length = content.length();
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher asked = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(range));
        long first = 0;
        long last = length - 1;
        boolean partial = asked.matches() && length > 0;
        if (partial) {
            first = Long.parseLong(asked.group(1));
            if (!asked.group(2).isEmpty()) {
                last = Math.min(last, Long.parseLong(asked.group(2)));
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
        }
        byte[] bytes = new byte[(int) Math.max(0, last - first + 1)];
        try (RandomAccessFile in = new RandomAccessFile(content, "r")) {
            in.seek(first);
            in.readFully(bytes);
        }
        exchange.getResponseHeaders().set("Content-Type", file.mimeType == null ? "application/octet-stream" : file.mimeType);
        exchange.sendResponseHeaders(partial ? 206 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- storage

    /** Writes a new file, or the new name and content of an existing one, and returns it. */
    private DriveFile save(DriveFile given, String existingId, byte[] content) throws IOException, DriveException {
        String now = Rfc3339.format(Instant.now());
        DriveFile file;
        if (existingId != null) {
            file = find(existingId);
            if (given != null && given.name != null) {
                file.name = given.name;
            }
            if (given != null && given.mimeType != null) {
                file.mimeType = given.mimeType;
            }
        } else {
            file = given == null ? new DriveFile() : given;
            file.kind = "drive#file";
            file.id = UUID.randomUUID().toString().replace("-", "");
            file.createdTime = now;
            if (file.name == null) {
                file.name = "Untitled";
            }
            if (file.mimeType == null) {
                file.mimeType = "application/octet-stream";
            }
            for (String parent : file.parents == null ? Collections.<String>emptyList() : file.parents) {
                if (!AppDataFolder.equals(parent)) {
                    find(parent);
                }
            }
        }
        file.modifiedTime = now;
        if (!FolderMimeType.equals(file.mimeType)) {
            Files.write(new File(folder, file.id).toPath(), content);
            file.size = Long.toString(content.length);
        }
        Files.write(new File(folder, file.id + ".json").toPath(), gson.toJson(file).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private DriveFile find(String id) throws IOException, DriveException {
        File metadata = new File(folder, id + ".json");
        if (id.contains("/") || !metadata.isFile()) {
            throw new DriveException(404, "notFound", "File not found: " + id + ".");
        }
        return gson.fromJson(new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8), DriveFile.class);
    }

    /** Every file, oldest first. */
    private List<DriveFile> all() throws IOException, DriveException {
        List<DriveFile> files = new ArrayList<>();
        File[] entries = folder.listFiles((dir, name) -> name.endsWith(".json"));
        for (File entry : entries == null ? new File[0] : entries) {
            files.add(find(entry.getName().substring(0, entry.getName().length() - 5)));
        }
        files.sort(Comparator.comparing((DriveFile file) -> file.createdTime).thenComparing(file -> file.id));
        return files;
    }

    /** Deletes the file and, for a folder, everything in it. */
    private void delete(DriveFile file) throws IOException, DriveException {
        for (DriveFile child : all()) {
            if (child.parents != null && child.parents.contains(file.id)) {
                delete(child);
            }
        }
        new File(folder, file.id).delete();
        new File(folder, file.id + ".json").delete();
    }

    // ---------------------------------------------------------------- http

    private static String unquote(String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }

    private static Map<String, String> parseParameters(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                query.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** The request body, unzipped when the client sent it gzip-encoded. */
    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        try (InputStream body = in) {
            return body.readAllBytes();
        }
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
