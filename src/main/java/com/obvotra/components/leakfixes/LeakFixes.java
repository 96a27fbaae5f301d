package com.obvotra.components.leakfixes;

import android.app.Application;

/**
 * The name MainDrawerActivity uses for LeakFixer.
 */
public class LeakFixes extends LeakFixer {

    /**
     * LeakFixer.install and LeakFixer.register.
     */
    public static void init(Application app) {
        install(app);
        register(app);
    }
}
