// Stand-in for the game: a namespaced identifier.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    /**
     * No characters are checked here; the game throws on invalid ones.
     */
    public static Identifier parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", id) : new Identifier(id.substring(0, colon), id.substring(colon + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
