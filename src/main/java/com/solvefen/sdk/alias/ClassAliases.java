package com.solvefen.sdk.alias;

/**
 * Resolves a name given for a class: a full class name that can be loaded stands for itself;
 * any other name has no alias here (null), and the caller resolves it on its own.
 */
public class ClassAliases {

    private static final ClassAliases instance = new ClassAliases();

    public static ClassAliases getInstance() {
        return instance;
    }

    public String lookup(String name) {
        // A name starting with a dot is left to the caller without trying to load it.
        if (name.startsWith(".")) {
            return null;
        }
        try {
            // Class.forName(String) initializes the class it loads, so its static initializer runs
            // here.
            return Class.forName(name).getName();
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
