package top.mivovex.q7dfba46dc2a53842fd682d68fa7c4e4c.runtime;

import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Coordinates warmup through a file lock in the game directory. The done flags are JVM-wide system
 * properties.
 */
public final class GlobalWarmupLock {
    private GlobalWarmupLock() {}

    // 同步系统属性 Key
    private static final String DONE_PROP = "qs.warmup.done";
    private static final String L1_DONE_PROP = "qs.warmup.l1.done";

    // 持有锁，防 GC
    private static FileChannel CHANNEL = null;
    /**
     * The channel and lock stay in static fields until markDoneAndRelease.
     */
    private static FileLock LOCK = null;

    /** 尝试获取锁，成功返回 true，并持有直到 markDoneAndRelease() */
    public static boolean tryBecomeLeader() {
        try {
            Path dir = FMLPaths.GAMEDIR.get().resolve("tacz");
            if (!Files.isDirectory(dir)) {
                Files.createDirectories(dir);
            }
            Path lk = dir.resolve(".qs_warmup.lock");
            CHANNEL = new RandomAccessFile(lk.toFile(), "rw").getChannel();
            // tryLock returns null when another process holds the lock. An overlapping lock in the
            // same JVM throws, which is caught and returns false.
            LOCK = CHANNEL.tryLock();
            return LOCK != null;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /** 非 leader：等待 L2 预热完成信号 */
    public static void waitDoneSignal() {
        // A leader in another process can't set this JVM's flag, so its lock is waited for on the
        // channel left open, then passed on as done. In this JVM, lock() throws and the flag is awaited.
        try {
            if (LOCK == null && CHANNEL != null) { LOCK = CHANNEL.lock(); markDoneAndRelease(); return; }
        } catch (Throwable ignored) {}
        // Polls every 5 ms, with no timeout, until this JVM's qs.warmup.done property is "1".
        while (!"1".equals(System.getProperty(DONE_PROP))) {
            LockSupport.parkNanos(5_000_000L); // 5ms
        }
    }

    /** leader：L2 完成后设置完成标记并释放锁 */
    public static void markDoneAndRelease() {
        // The flag is set before the lock is released, so waiters can continue even if the release
        // fails.
        try { System.setProperty(DONE_PROP, "1"); } catch (Throwable ignored) {}
        try {
            if (LOCK != null) { LOCK.release(); LOCK = null; }
            if (CHANNEL != null) { CHANNEL.close(); CHANNEL = null; }
        } catch (Throwable ignored) {}
    }

    public static void markL1Done() {
        try { System.setProperty(L1_DONE_PROP, "1"); } catch (Throwable ignored) {}
    }

    public static boolean isL1Done() {
        return "1".equals(System.getProperty(L1_DONE_PROP));
    }
}
