// Stand-in for player-animation-library's PlayerAnimationFactory: not the real thing.
package com.zigythebird.playeranim.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import net.minecraft.class_11890;
import net.minecraft.class_2960;

public final class PlayerAnimationFactory {
    public static final FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

    private PlayerAnimationFactory() {}

    public interface DataFactory { IAnimation invoke(class_11890 avatar); }

    public record Entry(class_2960 id, int priority, DataFactory factory) {}

    public static final class FactoryHolder {
        /** Ascending priority: lower layers first, the highest has the last word. */
        public final List<Entry> factories = new ArrayList<>();

        public void registerFactory(class_2960 id, int priority, DataFactory factory) {
            factories.add(new Entry(id, priority, factory));
            factories.sort(Comparator.comparingInt(Entry::priority));
        }
    }
}
