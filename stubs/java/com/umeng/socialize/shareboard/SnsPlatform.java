// Stand-in for the Umeng share SDK's SnsPlatform: an entry picked on the share board.
package com.umeng.socialize.shareboard;

public final class SnsPlatform {
    /** The name shown on the board, e.g. "微信". */
    public final String name;

    public SnsPlatform(String name) {
        this.name = name;
    }
}
