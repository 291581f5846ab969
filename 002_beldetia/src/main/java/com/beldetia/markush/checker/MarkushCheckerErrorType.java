package com.beldetia.markush.checker;

public final class MarkushCheckerErrorType {

    public static final String REINCLUDED_FRAGMENT = "REINCLUDED_FRAGMENT";
    public static final String NOWHERE_INCLUDED_FRAGMENT = "NOWHERE_INCLUDED_FRAGMENT";
    public static final String MORE_GENERAL_DEPENDENT_CLAIM = "MORE_GENERAL_DEPENDENT_CLAIM";
    public static final String UNMODIFIED_DEPENDENT_CLAIM = "UNMODIFIED_DEPENDENT_CLAIM";
    public static final String EXCLUDED_USED_RGROUP = "EXCLUDED_USED_RGROUP";

    private MarkushCheckerErrorType() { }

}
