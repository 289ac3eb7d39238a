/*
 * Before the game starts, deletes cached pack downloads whose contents no longer hash to their
 * 40-hex-digit file name, and drops rpc-data.json entries whose file is gone. run walks each
 * subdirectory of downloads, one level deep. It skips hashing for a file whose directory/name,
 * size and modification time match a line in the verified list, then writes the list back with
 * only the files that passed this run. onPreLaunch logs any failure and lets launch continue.
 */
package lorvirio.map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 啟動前檢查資源包快取：downloads 底下檔名是 SHA-1 的檔，內容跟檔名 hash 不符就刪掉。
 * 驗過的檔記成 (檔,大小,mtime) 寫進名單，下次沒變就不重算；另外清掉 rpc-data.json 裡指向已不存在檔案的記錄。
 */
public final class PackCacheGuard implements PreLaunchEntrypoint {

    private static final Logger LOG = LoggerFactory.getLogger("lorvirio-packcache");
    /**
     * Lowercase only, matching the lowercase hex that sha1 returns; files with other names are
     * left alone.
     */
    private static final Pattern SHA1_NAME = Pattern.compile("[0-9a-f]{40}");

    @Override
    public void onPreLaunch() {
        try {
            Path game = FabricLoader.getInstance().getGameDir();
            Path config = FabricLoader.getInstance().getConfigDir();
            run(game.resolve("downloads"), config.resolve("rpc-data.json"),
                    config.resolve("lorvirio-pack-verified.txt"));
        } catch (Throwable t) {
            LOG.warn("資源包快取檢查失敗，略過", t);
        }
    }

    static void run(Path downloads, Path rpcData, Path verifiedFile) throws IOException {
        Set<String> verified = new HashSet<>();
        if (Files.isRegularFile(verifiedFile)) {
            verified.addAll(Files.readAllLines(verifiedFile, StandardCharsets.UTF_8));
        }
        Set<String> nowVerified = new HashSet<>();
        int removed = 0;
        if (Files.isDirectory(downloads)) {
            try (DirectoryStream<Path> dirs = Files.newDirectoryStream(downloads, Files::isDirectory)) {
                for (Path dir : dirs) {
                    try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, Files::isRegularFile)) {
                        for (Path f : files) {
                            String name = f.getFileName().toString();
                            if (!SHA1_NAME.matcher(name).matches()) {
                                continue;
                            }
                            // A line looks like "ab/<name> 1024 12345"; any change in size or
                            // modification time stops the match, so the file is hashed again.
                            String key = dir.getFileName() + "/" + name + " " + Files.size(f) + " "
                                    + Files.getLastModifiedTime(f).toMillis();
                            if (verified.contains(key) || name.equals(sha1(f))) {
                                nowVerified.add(key);
                            } else {
                                // deleteIfExists does not throw when the file is already gone, so
                                // the scan goes on.
                                Files.deleteIfExists(f);
                                removed++;
                                LOG.warn("資源包快取 {} 內容跟 hash 不符（下載中斷？），已刪除，進服會重新下載",
                                        dir.getFileName() + "/" + name);
                            }
                        }
                    }
                }
            }
        }
        int dropped = pruneRpcData(rpcData);
        if (removed > 0 || dropped > 0) {
            LOG.info("資源包快取檢查：刪掉 {} 個壞檔、rpc 記錄拿掉 {} 筆", removed, dropped);
        }
        // Written last, and only if nothing threw earlier. It replaces the old list and holds only
        // files seen and passed this run, so deleted or vanished files drop out.
        Files.write(verifiedFile, nowVerified, StandardCharsets.UTF_8);
    }

    /** 拿掉 packs 裡路徑已不存在的記錄；rpc-data 結構壞了就整個刪掉（算 1 筆）。回傳拿掉的筆數。 */
    private static int pruneRpcData(Path rpcData) throws IOException {
        if (!Files.isRegularFile(rpcData)) {
            return 0;
        }
        JsonObject root;
        try {
            JsonElement e = JsonParser.parseString(Files.readString(rpcData, StandardCharsets.UTF_8));
            root = e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            root = null;
        }
        // Unparsable JSON, a non-object root, or a missing or non-array packs field each delete
        // the whole file, which counts as one.
        if (root == null || !root.has("packs") || !root.get("packs").isJsonArray()) {
            Files.delete(rpcData);
            return 1;
        }
        JsonArray kept = new JsonArray();
        int dropped = 0;
        for (JsonElement p : root.getAsJsonArray("packs")) {
            String path = p.isJsonObject() && p.getAsJsonObject().has("path")
                    ? p.getAsJsonObject().get("path").getAsString() : null;
            // An entry that isn't an object or has no path is dropped, the same as one whose file
            // no longer exists.
            if (path == null || !Files.isRegularFile(Path.of(path))) {
                dropped++;
            } else {
                kept.add(p);
            }
        }
        // The file is rewritten only when something was dropped; all other top-level fields keep
        // their values.
        if (dropped > 0) {
            root.add("packs", kept);
            Files.writeString(rpcData, root.toString(), StandardCharsets.UTF_8);
        }
        return dropped;
    }

    private static String sha1(Path f) throws IOException {
        try (InputStream in = Files.newInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[65536];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
