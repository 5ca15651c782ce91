/*
 * Serves a ZIP archive held in a byte array as a pack resource source, without touching the file
 * system. The constructor indexes the central directory through Index.build and files each entry
 * under lowercase "root/namespace/path" keys in one of three sorted maps: plain, ".j1" or ".hk".
 * Lookup and listing read entries by slicing the array and inflating through bounded streams.
 * ".j1" bytes go through AeBfGqZx.l1Decrypt and ".hk" bytes through AES-GCM with
 * AeBfGqZx.hotKey(). Decoded bytes are cached per key, and display JSON is passed through
 * DisplayJsonCompat on every open; ".hk" entries are reachable only while AeBfGqZx.hasServerKey()
 * is true.
 */
package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.mem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraftforge.resource.PathPackResources;

import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.AeBfGqZx;
import top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.compat.DisplayJsonCompat;

/**
 * MemZipPackResources —— 会话内资源包（ZIP in RAM）
 */
public final class MemZipPackResources extends PathPackResources {

    /* ====== 原始 ZIP / 索引 / 缓存 ====== */
    private final byte[] zip;
    /**
     * All three maps are sorted so listing can walk one contiguous key range per prefix; keys are
     * lowercase "assets/ns/path" or "data/ns/path" with the ".j1"/".hk" suffix already removed.
     */
    private final NavigableMap<String, ZipEntryRef> plainMap;  // 不加密
    private final NavigableMap<String, ZipEntryRef> l1Map;     // .j1
    private final NavigableMap<String, ZipEntryRef> l2Map;     // .hk
    /**
     * Both sets are filled once in the constructor and wrapped unmodifiable, so later changes to
     * the maps never add namespaces.
     */
    private final Set<String> assetsNS;
    private final Set<String> dataNS;

    // 二层缓存：一层与二层明文缓存
    private final Map<String, byte[]> l1Cache = new ConcurrentHashMap<>();
    /**
     * Both caches hold decoded bytes before display compat, keyed by the same lowercase key as the
     * maps; entries are never evicted, and concurrent opens of an uncached key may both decode and
     * both put the same result.
     */
    private final Map<String, byte[]> l2Cache = new ConcurrentHashMap<>();

    // ZIP 条目引用
    private static final class ZipEntryRef {
        final String name;
        final boolean isDir;
        final int method;      // 0=STORED, 8=DEFLATED
        final int flags;
        final int compSize;
        final int uncompSize;
        /**
         * Points past the local file header (30 fixed bytes plus the local name and extra fields),
         * not at the header itself, so openEntryStream can slice the raw data directly.
         */
        final int dataOffset;   // 数据起始偏移
        ZipEntryRef(String name, boolean isDir, int method, int flags, int compSize, int uncompSize, int dataOffset) {
            this.name = name; this.isDir = isDir; this.method = method; this.flags = flags;
            this.compSize = compSize; this.uncompSize = uncompSize; this.dataOffset = dataOffset;
        }
    }

    /**
     * 构造
     */
    public MemZipPackResources(String name, byte[] zipBytes) throws IOException {
        // Lookup, listing and namespace queries are overridden below to read from the byte array,
        // so they do not use the path handed to the superclass.
        super(name, false, Path.of("."));
        this.zip = Objects.requireNonNull(zipBytes, "zipBytes");
        // Throws IOException when no end-of-central-directory record is found or the directory
        // lies outside the array, so a corrupt archive fails construction instead of yielding an
        // empty pack.
        Index idx = Index.build(zipBytes);
        Map<String, ZipEntryRef> pm = new HashMap<>();
        Map<String, ZipEntryRef> j1 = new HashMap<>();
        Map<String, ZipEntryRef> hk = new HashMap<>();
        Set<String> nsAssets = new HashSet<>();
        Set<String> nsData = new HashSet<>();
        // Entries are visited in central directory order, which decides which entry wins when
        // several map to the same key.
        for (ZipEntryRef e : idx.entries) {
            if (e.isDir) continue;
            String exposedRaw = exposeRoot(e.name);
            if (exposedRaw == null) continue;
            VisKey vis = toVisibleKey(exposedRaw);
            if (vis == null) continue;
            // The suffix test runs on the sanitized path, so "Foo.J1" is already "foo.j1" here and
            // is still treated as first-layer.
            boolean isJ1 = vis.path.endsWith(".j1");
            boolean isHK = vis.path.endsWith(".hk");
            String finalPath;
            if (isJ1) {
                finalPath = vis.path.substring(0, vis.path.length() - 3); // 去掉 .j1
            } else if (isHK) {
                finalPath = vis.path.substring(0, vis.path.length() - 3); // 去掉 .hk
            } else {
                finalPath = vis.path;
            }
            // 派生全部 key：原样、跨根镜像，以及 guns/attachments/blocks 的 data/ 前缀变体
            Set<String> keys = deriveAllKeys(vis.root, vis.ns, finalPath);
            // 记录命名空间；根（assets/data）在查询时按 type 决定
            if (keys.stream().anyMatch(k -> k.startsWith("assets/"))) nsAssets.add(vis.ns);
            // exposeRoot only yields paths starting with "assets/" or "data/", and addPair then
            // always adds the other root as a mirror, so each accepted namespace is recorded in
            // both sets.
            if (keys.stream().anyMatch(k -> k.startsWith("data/"))) nsData.add(vis.ns);
            if (isJ1) {
                // A ".j1" or ".hk" entry is skipped only for keys a plain entry has already
                // claimed; a plain entry that comes later still lands in plainMap, and both lookup
                // and listing then prefer it.
                for (String k : keys) if (!pm.containsKey(k)) j1.putIfAbsent(k, e);
            } else if (isHK) {
                for (String k : keys) if (!pm.containsKey(k)) hk.putIfAbsent(k, e);
            } else {
                for (String k : keys) pm.putIfAbsent(k, e);
            }
        }
        // Copying from HashMap into TreeMap happens after all entries are seen, so order of
        // insertion does not affect listing order.
        this.plainMap = new TreeMap<>(pm);
        this.l1Map = new TreeMap<>(j1);
        this.l2Map = new TreeMap<>(hk);
        this.assetsNS = Collections.unmodifiableSet(nsAssets);
        this.dataNS = Collections.unmodifiableSet(nsData);
        // 登记到 AeBfGqZx
        AeBfGqZx.registerMemPack(this);
    }

    /**
     * 根据 PackType + ResourceLocation 获取资源
     */
    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        // Lowercasing the whole key matches how the maps were filled, so "MyMod:Textures/A.png"
        // finds "assets/mymod/textures/a.png"; ns and rel keep their original case for the compat
        // step.
        String root = type == PackType.CLIENT_RESOURCES ? "assets" : "data";
        String ns = location.m_135827_();
        String rel = location.m_135815_();
        String key = (root + "/" + ns + "/" + rel).toLowerCase(Locale.ROOT);
        // 普通
        ZipEntryRef e = plainMap.get(key);
        // Plain entries are streamed from the array on each open and never cached.
        if (e != null) {
            return () -> wrapDisplayCompat(ns, rel, openEntryStream(e));
        }
        // 一层（.j1）
        ZipEntryRef j1 = l1Map.get(key);
        // Checked before the second layer, so a key present in both the ".j1" and ".hk" maps is
        // always served from ".j1".
        if (j1 != null) {
            return () -> {
                byte[] cached = l1Cache.get(key);
                byte[] plain;
                if (cached != null) {
                    plain = cached;
                } else {
                    // readAll closes the entry stream, so an inflater opened here is ended even
                    // though the stream is not returned.
                    byte[] enc = readAll(openEntryStream(j1));
                    plain = AeBfGqZx.l1Decrypt(enc);
                    l1Cache.put(key, plain);
                }
                return new ByteArrayInputStream(applyDisplayCompatIfNeeded(ns, rel, plain));
            };
        }
        // 二层（.hk）
        ZipEntryRef hk = l2Map.get(key);
        if (hk != null) {
            // Checked when the supplier is created, not when it is opened; a key lost after this
            // point does not stop an already returned supplier.
            if (!AeBfGqZx.hasServerKey()) return null;       // 未持有服务器密钥 -> 不可见
            return () -> {
                byte[] cached = l2Cache.get(key);
                byte[] plain;
                if (cached != null) {
                    plain = cached;
                } else {
                    InputStream in = openEntryStream(hk);
                    // readNBytes may return fewer than three bytes for a short entry; the length
                    // test then sends it to the plain branch, where concat keeps those bytes.
                    byte[] hdr = in.readNBytes(3);
                    if (hdr.length == 3 && hdr[0] == 'H' && hdr[1] == 'K' && hdr[2] == '1') {
                        // After the "HK1" marker come a 12-byte nonce and the ciphertext with its
                        // 128-bit GCM tag, which doFinal checks before returning any plaintext.
                        byte[] nonce = in.readNBytes(12);
                        byte[] ct = readAll(in);
                        try {
                            Cipher cx = AES_GCM.get();
                            cx.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AeBfGqZx.hotKey(), "AES"),
                                    new GCMParameterSpec(128, nonce));
                            plain = cx.doFinal(ct);
                        } catch (Exception ex) {
                            // When decryption fails, the supplier throws and nothing is cached,
                            // so the next open tries again.
                            throw new IOException("cannot decrypt " + key, ex);
                        }
                    } else {
                        // The three header bytes were already consumed, so they are put back in
                        // front of the rest to return the entry unchanged.
                        plain = concat(hdr, readAll(in));
                    }
                    // Reached only after a successful decrypt or an unmarked entry, so a tag or
                    // key failure leaves the key uncached.
                    l2Cache.put(key, plain);
                }
                return new ByteArrayInputStream(applyDisplayCompatIfNeeded(ns, rel, plain));
            };
        }
        // Null tells the caller this pack has no such resource, including ".hk" keys while no
        // server key is held.
        return null;
    }

    // IO
    private static final ThreadLocal<byte[]> IO_BUF = ThreadLocal.withInitial(() -> new byte[128 * 1024]);

    /**
     * Cipher instances are not thread-safe, so each thread gets its own and re-inits it per entry
     * with a fresh key and nonce; a missing AES/GCM provider surfaces as a RuntimeException on
     * first use.
     */
    private static final ThreadLocal<Cipher> AES_GCM = ThreadLocal.withInitial(() -> {
        try {
            return Cipher.getInstance("AES/GCM/NoPadding");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    });

    /**
     * 打开一个 ZIP 条目流
     *
     * @param e 条目引用
     * @return 输入流
     * @throws IOException IO异常
     */
    private InputStream openEntryStream(ZipEntryRef e) throws IOException {
        // Wraps the shared array without copying it; the slice starts at the data offset and
        // covers exactly the compressed length.
        var base = new ByteArrayInputStream(zip, e.dataOffset, e.compSize);
        if (e.method == ZipEntry.STORED) return new BoundedInputStream(base, e.compSize);
        // Inflater(true) reads raw deflate data, since ZIP entries carry no zlib header; the inner
        // bound stops it at the compressed length and the outer one caps output at the declared
        // uncompressed size.
        if (e.method == ZipEntry.DEFLATED) {
            // A caller-supplied Inflater is not ended by InflaterInputStream, so close ends it.
            Inflater inf = new Inflater(true);
            return new BoundedInputStream(
                    new InflaterInputStream(new BoundedInputStream(base, e.compSize), inf, 64 * 1024) {
                        @Override public void close() throws IOException { try { super.close(); } finally { inf.end(); } }
                    },
                    e.uncompSize);
        }
        // Any other method returns the stored bytes undecoded, limited to the compressed length.
        return new BoundedInputStream(base, e.compSize);
    }

    // 工具（IO）
    private static byte[] readAll(InputStream in) throws IOException {
        // The 64 KiB figure is only the starting capacity; the output grows to fit the whole
        // entry.
        var bos = new ByteArrayOutputStream(64 * 1024);
        // Every caller reads the stream to its end, so it is closed here.
        try (in) { transfer(in, bos); }
        return bos.toByteArray();
    }

    private static void transfer(InputStream in, OutputStream out) throws IOException {
        byte[] buf = IO_BUF.get();
        // Stops on the first read that returns zero or -1; the buffer is per thread, so transfer
        // must not call itself with the same thread's buffer in use.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    /**
     * Used only to re-prepend bytes already read from a stream; either array may be empty.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * 列举资源
     */
    @Override
    public void m_8031_(PackType type, String namespace, String path, PackResources.ResourceOutput out) {
        // 安全命名空间与路径前缀
        String root = type == PackType.CLIENT_RESOURCES ? "assets" : "data";
        // An invalid namespace or path prefix returns without emitting anything, so a bad query
        // lists nothing instead of failing.
        String ns = safeNamespace(namespace);  // 安全
        if (ns == null) return;
        String pfx = safePathPrefix(path);
        if (pfx == null) return;
        String rootNs = root + "/" + ns + "/";
        // Example: CLIENT_RESOURCES, "mymod", "textures/" gives rootNs "assets/mymod/" and prefix
        // "assets/mymod/textures/"; an empty path lists the whole namespace.
        String prefix = rootNs + (pfx.isEmpty() ? "" : pfx + "/");
        // 普通
        listFrom(plainMap, rootNs, prefix, ns, out, null);
        // 一层（.j1，遮蔽普通）
        listFrom(l1Map, rootNs, prefix, ns, out, plainMap);
        // 二层（.hk，遮蔽普通）
        if (AeBfGqZx.hasServerKey()) {
            // Without the server key, second-layer resources are neither listed nor returned by
            // lookup.
            listFrom(l2Map, rootNs, prefix, ns, out, plainMap);
        }
    }

    /**
     * 通用列举：从 map 里输出，并在 shadow 存在同 key 时跳过
     */
    private void listFrom(NavigableMap<String, ZipEntryRef> src,
                          String rootNs, String prefix, String ns,
                          PackResources.ResourceOutput out,
                          NavigableMap<String, ZipEntryRef> shadow) {
        // tailMap starts at the first key not less than prefix; since sorted keys that share a
        // prefix are contiguous, the loop can break at the first key outside it.
        NavigableMap<String, ZipEntryRef> tail = src.tailMap(prefix, true);
        for (Map.Entry<String, ZipEntryRef> en : tail.entrySet()) {
            String k = en.getKey();
            if (!k.startsWith(prefix)) break;
            if (shadow != null && shadow.containsKey(k)) continue;
            // Example: key "assets/mymod/textures/a.png" with rootNs "assets/mymod/" gives rel
            // "textures/a.png".
            String rel = k.substring(rootNs.length());
            var loc = ResourceLocation.m_214293_(ns, rel);
            // Keys that ResourceLocation.m_214293_ rejects are skipped rather than failing the
            // whole listing.
            if (loc == null) continue;
            ZipEntryRef e = en.getValue();
            // Identity comparison picks the decoder by which map is being walked; the suppliers
            // repeat the lookup logic so listed and directly opened resources share one cache.
            if (src == l1Map) {
                out.accept(loc, () -> {
                    byte[] cached = l1Cache.get(k);
                    byte[] plain;
                    if (cached != null) {
                        plain = cached;
                    } else {
                        byte[] enc = readAll(openEntryStream(e));
                        plain = AeBfGqZx.l1Decrypt(enc);
                        l1Cache.put(k, plain);
                    }
                    return new ByteArrayInputStream(applyDisplayCompatIfNeeded(ns, rel, plain));
                });
            } else if (src == l2Map) {
                out.accept(loc, () -> {
                    byte[] cached = l2Cache.get(k);
                    byte[] plain;
                    if (cached != null) {
                        plain = cached;
                    } else {
                        InputStream in = openEntryStream(e);
                        // Same marker test and fallback as in lookup: an entry without "HK1" is
                        // returned with its first bytes put back.
                        byte[] hdr = in.readNBytes(3);
                        if (hdr.length == 3 && hdr[0] == 'H' && hdr[1] == 'K' && hdr[2] == '1') {
                            byte[] nonce = in.readNBytes(12);
                            byte[] ct = readAll(in);
                            try {
                                Cipher cx = AES_GCM.get();
                                cx.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AeBfGqZx.hotKey(), "AES"),
                                        new GCMParameterSpec(128, nonce));
                                plain = cx.doFinal(ct);
                            } catch (Exception ex) {
                                throw new IOException("cannot decrypt " + k, ex);
                            }
                        } else {
                            plain = concat(hdr, readAll(in));
                        }
                        l2Cache.put(k, plain);
                    }
                    return new ByteArrayInputStream(applyDisplayCompatIfNeeded(ns, rel, plain));
                });
            } else {
                // 普通
                out.accept(loc, () -> wrapDisplayCompat(ns, rel, openEntryStream(e)));
            }
        }
    }

    /**
     * 返回命名空间集合
     */
    @Override
    public Set<String> m_5698_(PackType type) {
        // Both sets hold the same namespaces, since every key is mirrored into both roots.
        return type == PackType.CLIENT_RESOURCES ? assetsNS : dataNS;
    }

    /**
     * Nothing to release: no file or stream is held open, and every stream handed out reads from
     * the in-memory array.
     */
    @Override
    public void close() {
    }

    /* ---------- GUI 扩展 ---------- */

    /**
     * 收集所有二层键
     *
     * @return 键列表
     */
    public List<String> collectAllSecondLayerKeys() {
        // A sorted snapshot of second-layer keys, returned whether or not the server key is held;
        // the copy does not follow later changes.
        return List.copyOf(l2Map.keySet());
    }

    /**
     * 把一个二层条目强制预解密到二层缓存
     *
     * @param key map key
     * @throws IOException IO 异常
     */
    public void forcePreDecryptL2(String key) throws IOException {
        // Does nothing without the server key, for an unknown key, or when the key is already
        // cached, so repeated calls are cheap.
        if (!AeBfGqZx.hasServerKey()) return;
        ZipEntryRef e = l2Map.get(key);
        if (e == null || l2Cache.containsKey(key)) return;
        InputStream in = openEntryStream(e);
        byte[] hdr = in.readNBytes(3);
        // An entry without the "HK1" marker is cached as is, matching what lookup would return for
        // it.
        if (hdr.length != 3 || !(hdr[0] == 'H' && hdr[1] == 'K' && hdr[2] == '1')) {
            l2Cache.put(key, concat(hdr, readAll(in)));
            return;
        }
        byte[] nonce = in.readNBytes(12);
        byte[] ct = readAll(in);
        try {
            var cx = AES_GCM.get();
            cx.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AeBfGqZx.hotKey(), "AES"), new GCMParameterSpec(128, nonce));
            byte[] plain = cx.doFinal(ct);
            l2Cache.put(key, plain);
        } catch (Exception ignored) {
        }
    }

    /**
     * A Throwable from any single key is swallowed so the rest of the batch still runs; failed
     * keys stay uncached and fail again on open.
     */
    public void forcePreDecryptL2Batch(List<String> keys) throws IOException {
        if (!AeBfGqZx.hasServerKey()) return;
        if (keys == null || keys.isEmpty()) return;
        for (int i = 0; i < keys.size(); i++) {
            try {
                forcePreDecryptL2(keys.get(i));
            } catch (Throwable ignored) {
            }
        }
    }

    /* ====== 兼容层：把 Display JSON 按需“修复” ====== */

    private static boolean isDisplayJson(String relPath) {
        // Matching runs on the lowercased path, and the added leading slash lets a top-level
        // "display/" match while "mydisplay/g.json" does not.
        String p = relPath.toLowerCase(Locale.ROOT);
        // A display folder at any depth, e.g. display/g.json and models/display/g.json.
        return p.endsWith(".json") && ("/" + p).contains("/display/");
    }

    private static InputStream wrapDisplayCompat(String ns, String rel, InputStream base)
            throws IOException {
        // Only display JSON is read fully into memory; every other stream is returned as it is.
        if (!isDisplayJson(rel)) return base;
        byte[] raw = readAll(base);
        byte[] fixed = DisplayJsonCompat.normalize(raw, ns, rel);
        return new ByteArrayInputStream(fixed);
    }

    private static byte[] applyDisplayCompatIfNeeded(String ns, String rel, byte[] plain) {
        // Applied on every open, not cached, so the caches keep the decoded bytes as stored in the
        // archive.
        return isDisplayJson(rel) ? DisplayJsonCompat.normalize(plain, ns, rel) : plain;
    }

    /* ====== guns/attachments/blocks 额外注册 data/ 前缀 ====== */

    private static final String[] TACZ_CORE_DATA_PFX = {
            "guns/", "attachments/", "blocks/"
    };

    /**
     * 对“可见键”（root+ns+path）派生全部 key：原样 + 跨根镜像 + data/ 前缀变体
     */
    private static Set<String> deriveAllKeys(String root, String ns, String finalPath) {
        // Example: root "assets", ns "mymod", path "guns/ak.json" gives
        // "assets/mymod/guns/ak.json", "data/mymod/guns/ak.json", "assets/mymod/data/guns/ak.json"
        // and "data/mymod/data/guns/ak.json"; the LinkedHashSet drops duplicates.
        Set<String> keys = new LinkedHashSet<>(4);
        // 原样 + 跨根镜像
        addPair(keys, root, ns, finalPath);
        // guns/attachments/blocks：再以 data/ 前缀注册一份
        if (startsWithAny(finalPath, TACZ_CORE_DATA_PFX)
                && !finalPath.startsWith("data/")) {
            // Paths already under "data/" are not prefixed again, so "data/guns/x.json" does not
            // become "data/data/guns/x.json".
            addPair(keys, root, ns, "data/" + finalPath);
        }
        return keys;
    }

    private static void addPair(Set<String> keys, String root, String ns, String path) {
        keys.add(root + "/" + ns + "/" + path);
        // Swaps "assets" and "data"; any other root maps to itself and gets no mirror.
        String mirrorRoot = root.equals("assets") ? "data" : root.equals("data") ? "assets" : root;
        if (!mirrorRoot.equals(root)) keys.add(mirrorRoot + "/" + ns + "/" + path);
    }

    /**
     * Plain case-sensitive prefix test; it relies on paths having already been lowercased by the
     * sanitizers.
     */
    private static boolean startsWithAny(String s, String... pfx) {
        for (String p : pfx) if (s.startsWith(p)) return true;
        return false;
    }

    /* ---------- 可见键 ---------- */
    private static final class VisKey {
        final String root;
        final String ns;
        final String path;

        VisKey(String root, String ns, String path) {
            this.root = root;
            this.ns = ns;
            this.path = path;
        }
    }

    /* ---------- 路径/安全 ---------- */
    private static String exposeRoot(String nameDecoded) {
        // Paths ending in "/" are directory entries and yield no resource.
        String n = sanitizeSlashes(nameDecoded);
        if (n.isEmpty() || n.endsWith("/")) return null;
        int a = indexOfFold(n, "assets/");
        int d = indexOfFold(n, "data/");
        // Takes the earlier of the two roots, so "pack/Assets/MyMod/x.png" becomes
        // "assets/mymod/x.png" and any leading folders are dropped.
        int pos = (a < 0) ? d : (d < 0) ? a : Math.min(a, d);
        if (pos < 0) return null;
        // The result is lowercased here, so later matching and the split in toVisibleKey work on
        // lowercase text.
        String s = n.substring(pos).toLowerCase(Locale.ROOT);
        String[] parts = s.split("/");
        // At least root, namespace and one path segment are needed; "assets/mymod" alone is
        // rejected.
        if (parts.length < 3) return null;
        return s;
    }

    private static VisKey toVisibleKey(String exposedRaw) {
        // The limit of 3 keeps the whole remaining path in parts[2], slashes included.
        String[] parts = exposedRaw.split("/", 3);
        if (parts.length < 3) return null;
        String root = parts[0];
        String ns = sanitizeNamespace(parts[1]);
        String path = sanitizePath(parts[2]);
        // An entry is dropped when its namespace or path has no valid characters left after
        // sanitizing.
        if (ns == null || path == null || path.isEmpty()) return null;
        return new VisKey(root, ns, path);
    }

    private static String sanitizeNamespace(String ns) {
        if (ns == null) return null;
        StringBuilder sb = new StringBuilder(ns.length());
        for (int i = 0; i < ns.length(); i++) {
            // Characters outside a-z, 0-9, "_", "-" and "." are dropped, not replaced, so "My
            // Mod!" becomes "mymod".
            char c = Character.toLowerCase(ns.charAt(i));
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') sb.append(c);
        }
        if (sb.length() == 0) return null;
        String out = sb.toString();
        // The stripped result must still pass ResourceLocation.m_135843_, or the entry is dropped.
        return ResourceLocation.m_135843_(out) ? out : null;
    }

    private static String sanitizePath(String p) {
        if (p == null) return null;
        StringBuilder sb = new StringBuilder(p.length());
        // Starting as true drops leading slashes; afterwards it collapses runs of slashes into
        // one.
        boolean lastSlash = true;
        for (int i = 0; i < p.length(); i++) {
            char c = Character.toLowerCase(p.charAt(i));
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ||
                    c == '_' || c == '-' || c == '.' || c == '/';
            if (ok) {
                if (c == '/') {
                    // Example: "Models//Item/Gun.JSON/" becomes "models/item/gun.json/" here, and
                    // the trailing slash is removed below.
                    if (lastSlash) continue;
                    lastSlash = true;
                } else lastSlash = false;
                sb.append(c);
            }
        }
        int len = sb.length();
        // Trailing slashes come from paths ending in "/" or from dropped characters after a slash.
        while (len > 0 && sb.charAt(len - 1) == '/') {
            len--;
            sb.setLength(len);
        }
        if (len == 0) return null;
        String out = sb.toString();
        // Returns null when ResourceLocation.m_135841_ rejects the cleaned path.
        return (ResourceLocation.m_135841_(out) ? out : null);
    }

    private static String safeNamespace(String ns) {
        if (ns == null) return null;
        // Unlike sanitizeNamespace, nothing is stripped: a namespace with other characters is
        // rejected as a whole.
        ns = ns.toLowerCase(Locale.ROOT);
        return ResourceLocation.m_135843_(ns) ? ns : null;
    }

    private static String safePathPrefix(String p) {
        // Null and empty both mean list everything under the namespace.
        if (p == null || p.isEmpty()) return "";
        String n = sanitizeSlashes(p).toLowerCase(Locale.ROOT);
        // Only one trailing slash is removed; the caller adds its own separator before matching.
        if (n.endsWith("/")) n = n.substring(0, n.length() - 1);
        // Null here makes the listing return nothing.
        return (n.isEmpty() || ResourceLocation.m_135841_(n)) ? n : null;
    }

    private static String sanitizeSlashes(String p) {
        // Backslashes become slashes first so the later steps see one separator style.
        String n = p.replace('\\', '/');
        while (n.startsWith("/")) n = n.substring(1);
        while (n.contains("//")) n = n.replace("//", "/");
        // "../" and "/./" are removed as text, so "a/../b" becomes "a/b".
        n = n.replace("../", "").replace("/./", "/");
        return n;
    }

    private static int indexOfFold(String s, String needle) {
        // Lowercases both strings for each call and returns an index into the lowercased text,
        // which exposeRoot then uses on the original string.
        return s.toLowerCase(Locale.ROOT).indexOf(needle.toLowerCase(Locale.ROOT));
    }

    /* ---------- ZIP 索引（名称解码：UTF-8→CP437 择优） ---------- */
    private static final class Index {
        final List<ZipEntryRef> entries;

        private Index(List<ZipEntryRef> es) {this.entries = es;}

        /**
         * Reads only the central directory plus each entry's local header; entry data is left in
         * place and read later by offset.
         */
        static Index build(byte[] zip) throws IOException {
            // 找 EOCD
            int eocd = findEOCD(zip);
            // The end record carries the central directory's size at offset 12 and its start
            // offset at offset 16.
            if (eocd < 0) throw new IOException("EOCD not found");
            int cdSize = leInt(zip, eocd + 12);
            int cdOffset = leInt(zip, eocd + 16);
            // The sum is taken as a long so large values cannot overflow into a false in-range
            // result.
            if (cdSize < 0 || cdOffset < 0 || (long) cdOffset + cdSize > zip.length) {
                throw new IOException("Central directory out of range");
            }
            int cdEnd = cdOffset + cdSize;

            List<ZipEntryRef> list = new ArrayList<>();
            int p = cdOffset;
            // Each central directory header has 46 fixed bytes before its name, extra field and
            // comment.
            while (p + 46 <= cdEnd) {
                int sig = leInt(zip, p);
                // Reading stops at the first record without the central file header signature,
                // keeping entries read so far.
                if (sig != 0x02014b50) break;
                int flags = leShort(zip, p + 8);
                int method = leShort(zip, p + 10);
                int compSz = leInt(zip, p + 20);
                int uncomp = leInt(zip, p + 24);
                int nameLen = leShort(zip, p + 28);
                int extLen = leShort(zip, p + 30);
                int comLen = leShort(zip, p + 32);
                int lhOff = leInt(zip, p + 42);
                // Any bounds failure in this loop ends indexing instead of throwing, so a
                // truncated archive keeps its earlier entries.
                if ((long) p + 46 + nameLen > zip.length) break;
                byte[] nameBytes = Arrays.copyOfRange(zip, p + 46, p + 46 + nameLen);
                String name = decodeName(nameBytes, flags);

                // 本地头定位数据区
                int local = lhOff;
                // The local header needs 30 fixed bytes, hence the limit of length minus 30.
                if (local < 0 || local > zip.length - 30) break;
                int lSig = leInt(zip, local);
                if (lSig != 0x04034b50) break;
                int lfNameLen = leShort(zip, local + 26);
                int lfExtLen = leShort(zip, local + 28);
                // The local name and extra lengths can differ from the central ones, so the data
                // offset comes from the local header.
                long dataOffL = (long) local + 30 + lfNameLen + lfExtLen;
                // Sizes are read as signed ints, so a size of 2^31 bytes or more is negative and
                // ends indexing here.
                if (compSz < 0 || uncomp < 0 || dataOffL + compSz > zip.length) break;
                int dataOff = (int) dataOffL;

                boolean isDir = name.endsWith("/");
                list.add(new ZipEntryRef(name, isDir, method, flags, compSz, uncomp, dataOff));

                // Moves to the next header by the central record's own variable lengths.
                p += 46 + nameLen + extLen + comLen;
            }
            return new Index(list);
        }

        private static String decodeName(byte[] bytes, int flags) {
            // Bit 11 of the general purpose flags marks names stored as UTF-8.
            boolean efs = (flags & (1 << 11)) != 0;
            if (efs) {
                return new String(bytes, StandardCharsets.UTF_8);
            }
            Charset cp437 = Charset.forName("Cp437");
            String s = new String(bytes, cp437);
            String sUtf8 = new String(bytes, StandardCharsets.UTF_8);
            // Ties go to CP437; pure ASCII names decode identically either way, while invalid
            // UTF-8 turns into replacement characters that score nothing.
            return (asciiScore(sUtf8) > asciiScore(s)) ? sUtf8 : s;
        }

        private static int asciiScore(String s) {
            int ok = 0;
            for (int i = 0; i < s.length(); i++) {
                char c = Character.toLowerCase(s.charAt(i));
                if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.' || c == '/')
                    ok++;
            }
            return ok;
        }

        private static int findEOCD(byte[] z) {
            // Scans backwards from the last position where a 22-byte end record fits, up to 65536
            // bytes further back to allow for an archive comment; an array shorter than 22 bytes
            // returns -1.
            for (int i = z.length - 22; i >= Math.max(0, z.length - 22 - 65536); i--) {
                if (i + 22 <= z.length && leInt(z, i) == 0x06054b50) return i;
            }
            return -1;
        }

        /**
         * Little-endian 16-bit value, always 0 to 65535.
         */
        private static int leShort(byte[] a, int off) {
            return (a[off] & 0xFF) | ((a[off + 1] & 0xFF) << 8);
        }

        /**
         * Little-endian 32-bit value; a set top bit gives a negative int, which callers treat as
         * out of range.
         */
        private static int leInt(byte[] a, int off) {
            return (a[off] & 0xFF) | ((a[off + 1] & 0xFF) << 8) | ((a[off + 2] & 0xFF) << 16) | ((a[off + 3] & 0xFF) << 24);
        }
    }

    /* ========== 限长输入流 ========== */
    private static final class BoundedInputStream extends FilterInputStream {
        /**
         * Bytes still allowed; once it reaches zero every read returns -1 even if the wrapped
         * stream has more.
         */
        private int remain;

        BoundedInputStream(InputStream base, int len) {
            super(base);
            this.remain = len;
        }

        @Override
        public int read() throws IOException {
            // remain is decremented only on a real byte, so an end-of-stream result does not use
            // up the bound.
            if (remain <= 0) return -1;
            int b = super.read();
            if (b >= 0) remain--;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (remain <= 0) return -1;
            // The request is clipped to remain so a single bulk read never passes the bound.
            int n = super.read(b, off, Math.min(len, remain));
            if (n > 0) remain -= n;
            return n;
        }
    }
}
