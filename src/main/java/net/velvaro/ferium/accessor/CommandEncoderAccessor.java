package net.velvaro.ferium.accessor;

import com.mojang.blaze3d.systems.CommandEncoderBackend;

/** Accesses the backend of a {@code CommandEncoder} instance. */
public interface CommandEncoderAccessor {
    /**
     * Unlike the other getters in this package, this name has no ferium$ prefix.
     */
    CommandEncoderBackend getBackend();
}
