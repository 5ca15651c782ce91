// Stand-in for TACZ's CommonAssetsManager: its Gson.
package com.tacz.guns.resource;

import com.google.gson.Gson;

public final class CommonAssetsManager {
    private CommonAssetsManager() {}

    public static final Gson GSON = new Gson();
}
