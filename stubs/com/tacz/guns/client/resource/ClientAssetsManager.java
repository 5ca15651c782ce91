// Stand-in for TACZ's ClientAssetsManager: a reload only counts that it ran.
package com.tacz.guns.client.resource;

import java.util.concurrent.atomic.AtomicInteger;

public final class ClientAssetsManager {
    private ClientAssetsManager() {}

    public static final AtomicInteger RELOADS = new AtomicInteger();

    public static void reloadAllPack() { RELOADS.incrementAndGet(); }
}
