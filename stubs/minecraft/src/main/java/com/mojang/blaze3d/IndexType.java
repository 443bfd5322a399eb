// Stand-in for the game: index element types.
package com.mojang.blaze3d;

public enum IndexType {
    SHORT(2), INT(4);

    public final int bytes;

    IndexType(int bytes) {
        this.bytes = bytes;
    }
}
