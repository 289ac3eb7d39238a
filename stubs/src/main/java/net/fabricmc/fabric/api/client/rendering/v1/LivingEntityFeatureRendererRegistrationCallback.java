// Stand-in for Fabric API's LivingEntityFeatureRendererRegistrationCallback: not the real thing.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1299;
import net.minecraft.class_3887;
import net.minecraft.class_5617;
import net.minecraft.class_922;

@FunctionalInterface
public interface LivingEntityFeatureRendererRegistrationCallback {
    Event<LivingEntityFeatureRendererRegistrationCallback> EVENT = new Event<>(ls -> (type, renderer, helper, context) -> {
        for (LivingEntityFeatureRendererRegistrationCallback l : ls) l.registerRenderers(type, renderer, helper, context);
    });

    void registerRenderers(class_1299<?> entityType, class_922<?, ?, ?> entityRenderer,
                           RegistrationHelper registrationHelper, class_5617.class_5618 context);

    /** Adds a layer to the renderer being set up. */
    @FunctionalInterface
    interface RegistrationHelper {
        void register(class_3887<?, ?> featureRenderer);
    }
}
