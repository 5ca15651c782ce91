/*
 * Scans every loaded mod file once for a META-INF/gp.pack.info descriptor and builds in-memory
 * packs from the archive entries it lists. ensureAndGetPacks does the scan under a class lock
 * guarded by the BUILT flag, and every later call returns a copy of the cached list.
 * hasAnySplitPacks, getProviders and propagateServerKeyHex all call it first, so whichever runs
 * first triggers the scan. Packs are deduplicated by SHA-256 of their bytes across all jars. A jar
 * that throws is skipped without stopping the scan.
 */
package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.server.packs.PackResources;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;

/**
 * 扫描所有 mod jar，收集其中注入的 gunpack 内存资源包，支持多个 provider 共同加载
 */
public final class GlobalPackRegistry {

    private GlobalPackRegistry() {}

    /** 单个 mod jar 提供的包信息 */
    public static final class Provider {
        /**
         * Taken from the descriptor's modid, or empty when the key is absent.
         */
        public final String modId;
        /**
         * Package prefix under which the pack class and AeBfGqZx were looked up for this jar.
         */
        public final String pkgDot;
        public final boolean splitMode;
        /**
         * Used by propagateServerKeyHex to reach installServerKeyHex reflectively.
         */
        public final Class<?> aeClass;
        public final Class<?> memClass;
        /** 每个 provider 的 mem 包们*/
        public final List<PackResources> packs;

        Provider(String modId, String pkgDot, boolean splitMode, Class<?> aeClass, Class<?> memClass, List<PackResources> packs) {
            this.modId = modId;
            this.pkgDot = pkgDot;
            this.splitMode = splitMode;
            this.aeClass = aeClass;
            this.memClass = memClass;
            this.packs = packs;
        }
    }

    /**
     * Set only after PROVIDERS and ALL_PACKS are filled inside the lock; being volatile, it lets
     * the unlocked fast path see the finished lists.
     */
    private static volatile boolean BUILT = false;
    /**
     * Changed only inside the synchronized scan and handed out only as copies, so callers cannot
     * alter these lists.
     */
    private static final List<Provider> PROVIDERS = new ArrayList<>();
    private static final List<PackResources> ALL_PACKS = new ArrayList<>();
    private static volatile boolean ANY_SPLIT = false;

    /** 扫描所有 mod jar 的 META-INF/gp.pack.info 并装载各自的 mem 包 */
    public static List<PackResources> ensureAndGetPacks() {
        if (BUILT) return List.copyOf(ALL_PACKS);
        synchronized (GlobalPackRegistry.class) {
            if (BUILT) return List.copyOf(ALL_PACKS);

            // 按内容摘要去重
            Set<String> seenDigest = new HashSet<>();

            for (IModFileInfo mfi : ModList.get().getModFiles()) {
                Path jarPath = mfi.getFile().getFilePath();
                // Skips mod files whose path is null or is not a regular file, such as a
                // directory.
                if (jarPath == null || !Files.isRegularFile(jarPath)) continue;

                try (ZipFile zf = new ZipFile(jarPath.toFile())) {
                    ZipEntry info = zf.getEntry("META-INF/gp.pack.info");
                    if (info == null) continue;

                    JsonObject jo;
                    try (InputStream in = zf.getInputStream(info)) {
                        jo = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    }

                    // Missing keys fall back: modid and mode to empty, the package to this mod's
                    // own package.
                    String modid = jo.has("modid") ? jo.get("modid").getAsString() : "";
                    String mode = jo.has("pack_channel_mode") ? jo.get("pack_channel_mode").getAsString() : "";
                    String pkg = jo.has("pkg_randomized_to") ? jo.get("pkg_randomized_to").getAsString() : "top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c";
                    // Any mode other than "split" (any case), including a missing one, counts as
                    // non-split. ANY_SPLIT is set only once the jar registers, and never reset.
                    boolean split = "split".equalsIgnoreCase(mode);

                    // Classes are looked up under the declared package, so each jar brings its own
                    // pack class; a missing class or no (String, byte[]) constructor throws and
                    // skips the whole jar.
                    Class<?> memCls = Class.forName(pkg + ".mem.MemZipPackResources");
                    Class<?> aeCls  = Class.forName(pkg + ".AeBfGqZx");
                    Constructor<?> ctor = memCls.getConstructor(String.class, byte[].class);

                    List<PackResources> list = new ArrayList<>();
                    // If packs_injected is absent or not an array, the list stays empty and the
                    // jar registers nothing.
                    if (jo.has("packs_injected") && jo.get("packs_injected").isJsonArray()) {
                        JsonArray arr = jo.getAsJsonArray("packs_injected");
                        for (int i = 0; i < arr.size(); i++) {
                            String arc = arr.get(i).getAsString();
                            ZipEntry pe = zf.getEntry(arc);
                            if (pe == null) continue;

                            byte[] bytes;
                            try (InputStream in = zf.getInputStream(pe)) {
                                bytes = in.readAllBytes();
                            }
                            // Dedup is by content, not by name: the same bytes listed twice or
                            // shipped in two jars load once, and the first one in ModList order is
                            // kept.
                            String sha = sha256Hex(bytes);
                            // 去重
                            if (!seenDigest.add(sha)) continue;

                            // Id is "JAR:", the jar file name, "#", and the entry's last path
                            // segment; e.g. packs/guns.zip in a.jar gives JAR:a.jar#guns.zip.
                            String simple = arc.substring(arc.lastIndexOf('/') + 1);
                            Object obj = ctor.newInstance("JAR:" + jarPath.getFileName() + "#" + simple, bytes);
                            list.add((PackResources) obj);
                        }
                    }
                    // A jar whose listed entries were all missing or duplicates adds no provider,
                    // and its split mode is not counted.
                    if (!list.isEmpty()) {
                        PROVIDERS.add(new Provider(modid, pkg, split, aeCls, memCls, list));
                        if (split) ANY_SPLIT = true;
                        ALL_PACKS.addAll(list);
                    }
                } catch (Throwable ignored) { /* 单个 jar 失败不影响其他 */ }
            }
            // Set even when nothing was found, so the scan is not repeated.
            BUILT = true;
            return List.copyOf(ALL_PACKS);
        }
    }

    /**
     * Reflects the single scan and stays false when no jar registered packs.
     */
    public static boolean hasAnySplitPacks() {
        ensureAndGetPacks();
        return ANY_SPLIT;
    }

    public static List<Provider> getProviders() {
        ensureAndGetPacks();
        return List.copyOf(PROVIDERS);
    }

    /** 将服务端 key 转发给每个 provider 的 aeClass.installServerKeyHex(hex) */
    public static void propagateServerKeyHex(String hex) {
        // Each provider is called on its own; one lacking a public static
        // installServerKeyHex(String), or throwing from it, does not stop the rest.
        for (Provider p : getProviders()) {
            try {
                Method m = p.aeClass.getMethod("installServerKeyHex", String.class);
                m.invoke(null, hex);
            } catch (Throwable ignored) { /* provider 不支持该 API 时忽略 */ }
        }
    }

    /**
     * Encodes each digest byte as two lowercase hex characters, high nibble first; e.g. 0xA5 gives
     * "a5", so a SHA-256 digest yields 64 characters. If the digest cannot be computed, it returns
     * "0".
     */
    private static String sha256Hex(byte[] b) {
        try {
            var md = MessageDigest.getInstance("SHA-256");
            var x = md.digest(b);
            final char[] HEX = "0123456789abcdef".toCharArray();
            char[] out = new char[x.length * 2];
            for (int i = 0; i < x.length; i++) {
                int v = x[i] & 0xFF;
                out[i * 2] = HEX[v >>> 4];
                out[i * 2 + 1] = HEX[v & 0x0F];
            }
            return new String(out);
        } catch (Exception e) {
            return "0";
        }
    }
}
