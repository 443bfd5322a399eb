// Stand-in for the game: a tag, here holding its members.
package net.minecraft.tags;

import java.util.Set;

public record TagKey<T>(Set<T> values) {}
