// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.structurechecker.factory;

import java.util.*;
import beldetia.checkers.RingStrainErrorChecker;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.FixesExternal;
import beldetia.fixers.StructureFixer;

/**
 * Registry of checker and fixer classes by name. A configuration names a checker or fixer by its
 * registered name or by its class name; the registered fixers of an error type (their
 * {@link FixesExternal} codes) are the fixers offered for it.
 */
public class CheckerFixerFactory {
    private static final CheckerFixerFactory DEFAULT = new Builder()
            .add(new CheckerClassDescriptor("RingStrainErrorChecker", RingStrainErrorChecker.class.getName(), null, null))
            .build();

    private final Map<String, String> checkers;
    private final Map<String, String> fixers;

    private CheckerFixerFactory(Map<String, String> checkers, Map<String, String> fixers) {
        this.checkers = checkers;
        this.fixers = fixers;
    }

    /** The built-in checkers and fixers. */
    public static CheckerFixerFactory getInstance() { return DEFAULT; }

    /** A checker by registered name or class name; params go to a (Map) constructor if the class has one. */
    public StructureChecker createChecker(String nameOrClass, Map<String, String> params) throws ReflectiveOperationException {
        Class<?> cl = load(checkers.getOrDefault(nameOrClass, nameOrClass));
        try {
            return (StructureChecker) cl.getConstructor(Map.class).newInstance(params);
        } catch (NoSuchMethodException e) {
            return (StructureChecker) cl.getConstructor().newInstance();
        }
    }

    public StructureFixer createFixer(String nameOrClass) throws ReflectiveOperationException {
        return (StructureFixer) load(fixers.getOrDefault(nameOrClass, nameOrClass)).getConstructor().newInstance();
    }

    /** New instances of the registered fixers that fix the given error type. */
    public List<StructureFixer> createFixers(StructureCheckerErrorType type) {
        List<StructureFixer> result = new ArrayList<>();
        for (String className : fixers.values()) {
            try {
                Class<?> cl = load(className);
                FixesExternal fixes = cl.getAnnotation(FixesExternal.class);
                if (fixes != null && Arrays.asList(fixes.value()).contains(type.getCode())) {
                    result.add((StructureFixer) cl.getConstructor().newInstance());
                }
            } catch (ReflectiveOperationException e) {
                // a registered fixer that cannot be made is not offered
            }
        }
        return result;
    }

    private static Class<?> load(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return Class.forName(className, true, loader != null ? loader : CheckerFixerFactory.class.getClassLoader());
    }

    public static class Builder {
        private final Map<String, String> checkers = new LinkedHashMap<>();
        private final Map<String, String> fixers = new LinkedHashMap<>();

        public Builder() { }
        public Builder merge(CheckerFixerFactory factory) {
            checkers.putAll(factory.checkers);
            fixers.putAll(factory.fixers);
            return this;
        }
        public Builder add(CheckerClassDescriptor checker) {
            checkers.put(checker.name, checker.className);
            return this;
        }
        public Builder add(FixerClassDescriptor fixer) {
            fixers.put(fixer.name, fixer.className);
            return this;
        }
        public CheckerFixerFactory build() { return new CheckerFixerFactory(new LinkedHashMap<>(checkers), new LinkedHashMap<>(fixers)); }
    }

    public static class CheckerClassDescriptor {
        final String name;
        final String className;

        public CheckerClassDescriptor(String name, String className, String description, String editorPath) {
            this.name = name;
            this.className = className;
        }
    }

    public static class FixerClassDescriptor {
        final String name;
        final String className;

        public FixerClassDescriptor(String name, String className, String description) {
            this.name = name;
            this.className = className;
        }
    }
}
