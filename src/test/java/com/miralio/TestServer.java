package com.miralio;

import android.content.Context;

import com.miralio.util.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** Starts the server stand-in (stubs/server/Server.java) on loopback over a copy of the sample data, once a JVM. */
public final class TestServer {
    private static final String KEY = "miralio.test.server";
    private static final String DATA = "miralio.test.data";

    private TestServer() {
    }

    /** Starts the stand-in if needed and points the app's server setting at it. */
    public static synchronized String start() throws Exception {
        String base = System.getProperty(KEY);
        if (base == null) {
            Path data = Files.createTempDirectory("miralio-data");
            Path source = Paths.get("stubs/server/data");
            try (Stream<Path> files = Files.walk(source)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path target = data.resolve(source.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            Process process = new ProcessBuilder(java, "stubs/server/Server.java", "0", data.toString())
                    .redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line = out.readLine();
            if (line == null || !line.contains("http://")) {
                throw new IllegalStateException("server stand-in did not start: " + line);
            }
            base = line.substring(line.indexOf("http://")).trim();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            new Thread(() -> {
                try {
                    while (out.readLine() != null) {
                    }
                } catch (Exception ignored) {
                }
            }).start();
            System.setProperty(KEY, base);
            System.setProperty(DATA, data.toString());
        }
        Constants.setServer(base);
        return base;
    }

    /** The account's folder in the stand-in's data copy, for tests that change a document. */
    public static Path account() {
        return Paths.get(System.getProperty(DATA), "accounts", "demo@miralio.com");
    }

    /** A screen the stand-in no longer has, and the app never cached, until {@link #restoreScreens()}. */
    public static void drop(Context app, int screenId) throws Exception {
        Path doc = account().resolve("screens/" + screenId + ".json");
        Files.move(doc, doc.resolveSibling(screenId + ".off"));
        app.deleteFile(screenId + ".json");
    }

    /** Puts back every screen that {@link #drop} took away. */
    public static void restoreScreens() throws Exception {
        try (DirectoryStream<Path> off = Files.newDirectoryStream(account().resolve("screens"), "*.off")) {
            for (Path p : off) Files.move(p, p.resolveSibling(p.getFileName().toString().replace(".off", ".json")));
        }
    }

    /** What the stand-in recorded, one JSON object a line. */
    public static String records() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty(KEY) + "api/records").openConnection();
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }
}
