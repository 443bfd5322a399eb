// Stand-in for the game: depth compare operations.
package com.mojang.blaze3d.platform;

public enum CompareOp {
    LESS_THAN_OR_EQUAL
}
