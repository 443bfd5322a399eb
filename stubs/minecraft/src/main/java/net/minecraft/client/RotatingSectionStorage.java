// Stand-in for the game: the view area's storage of render sections.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RotatingSectionStorage<T> implements Iterable<T> {
    private final List<T> values = new ArrayList<>();

    public void add(T value) { values.add(value); }

    @Override
    public Iterator<T> iterator() { return values.iterator(); }
}
