package com.beldetia.markush.checker;

import beldetia.structurechecker.factory.CheckerFixerFactory;

import java.util.Arrays;
import java.util.List;

/**
 * Singleton registry for the Markush checkers and fixers.
 */
public final class MarkushCheckerFixerRegistry {

    /**
     * Holder idiom: the factory is built on the first getFactory call, and class initialization
     * makes that build happen only once.
     */
    private static class SingletonHolder {
        private static final CheckerFixerFactory FACTORY = createFactory();
    }

    private MarkushCheckerFixerRegistry() { }

    public static CheckerFixerFactory getFactory() {
        return SingletonHolder.FACTORY;
    }

    private static CheckerFixerFactory createFactory() {
        CheckerFixerFactory.Builder builder = new CheckerFixerFactory.Builder();
        // The default factory is merged first, so the built-in checkers and fixers stay available
        // next to the Markush ones.
        builder.merge(CheckerFixerFactory.getInstance());
        getAllCheckers().forEach(builder::add);
        getAllFixers().forEach(builder::add);
        return builder.build();
    }

    /**
     * A checker or fixer is reachable through the factory only if it is listed here.
     */
    private static List<CheckerFixerFactory.CheckerClassDescriptor> getAllCheckers() {
        return Arrays.asList(
                checker(ExcludedUsedRgroupChecker.class),
                checker(MoreGeneralDependentClaimChecker.class),
                checker(NowhereIncludedFragmentChecker.class),
                checker(ReincludedFragmentChecker.class),
                checker(UnmodifiedDependentClaimChecker.class)
        );
    }

    private static List<CheckerFixerFactory.FixerClassDescriptor> getAllFixers() {
        return Arrays.asList(
                fixer(RemoveUnmodifiedDependentClaimsFixer.class),
                fixer(RemoveNowhereIncludedFragmentsFixer.class)
        );
    }

    private static CheckerFixerFactory.CheckerClassDescriptor checker(Class<? extends AbstractMarkushChecker> cl) {
        // Markush checkers are registered without an editor path.
        return checker(cl, null);
    }

    private static CheckerFixerFactory.CheckerClassDescriptor checker(Class<? extends AbstractMarkushChecker> cl,
                                                                      String editorPath) {
        return new CheckerFixerFactory.CheckerClassDescriptor(cl.getSimpleName(), cl.getName(), null, editorPath);
    }

    private static CheckerFixerFactory.FixerClassDescriptor fixer(Class<? extends AbstractMarkushFixer> cl) {
        return new CheckerFixerFactory.FixerClassDescriptor(cl.getSimpleName(), cl.getName(), null);
    }

}
