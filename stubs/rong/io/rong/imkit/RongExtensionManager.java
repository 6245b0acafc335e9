/*
 * Stand-in for RongCloud IMKit/IMLib (io.rong.*), which is not served here and is a cloud chat service: a plain
 * local version that keeps conversations and messages in memory so that the chat screens run. Only the members the
 * app calls or overrides, and what the chat screens need to work.
 */
package io.rong.imkit;

import java.util.ArrayList;
import java.util.List;

/**
 * The extension modules whose plugins the chat screen shows. With none registered the chat screen uses a
 * DefaultExtensionModule.
 */
public class RongExtensionManager {
    private static final RongExtensionManager INSTANCE = new RongExtensionManager();

    private final List<DefaultExtensionModule> modules = new ArrayList<>();

    private RongExtensionManager() {
    }

    public static RongExtensionManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerExtensionModule(DefaultExtensionModule module) {
        if (module != null && !modules.contains(module)) {
            modules.add(module);
        }
    }

    public synchronized void unregisterExtensionModule(DefaultExtensionModule module) {
        modules.remove(module);
    }

    public synchronized List<DefaultExtensionModule> getExtensionModules() {
        return new ArrayList<>(modules);
    }
}
