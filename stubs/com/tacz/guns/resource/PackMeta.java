// Stand-in for TACZ's PackMeta: the name in gunpack.meta.json.
package com.tacz.guns.resource;

public class PackMeta {
    private String name;

    public String getName() { return name; }
}
