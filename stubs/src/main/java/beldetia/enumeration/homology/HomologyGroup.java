// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.enumeration.homology;

import java.util.List;
import java.util.Locale;

public enum HomologyGroup {
    ALKYL("alkyl", "alk"), CYCLYL("cyclyl", "cyc"), HETERO_ALICYCLYL("heteroalicyclyl"), HETERO_ARYL("heteroaryl", "hetaryl"),
    HETERO_SUBSTITUTED_ALKYL("heterosubstitutedalkyl"), HALOGEN("halogen", "hal"),
    FUSED_HETERO_ALICYCLYL("fusedheteroalicyclyl"), FUSED_HETERO_ARYL("fusedheteroaryl"),
    HETERO_CYCLYL("heterocyclyl", "het"), HETERO_MONO_CYCLYL("heteromonocyclyl"), HETERO_MONO_ARYL("heteromonoaryl"),
    HALO_ALKYL("haloalkyl"), HYDROXY_ALKYL("hydroxyalkyl"),
    ALKENYL("alkenyl"), ALKYNYL("alkynyl"), ARYL("aryl"), CARBO_ARYL("carboaryl"), CARBO_ALICYCLYL("carboalicyclyl"),
    CARBO_CYCLYL("carbocyclyl"), ANY_ATOM("anyatom"), ANY_GROUP("anygroup"), UNKNOWN_GROUP("unknowngroup");

    private final List<String> aliases;

    HomologyGroup(String... aliases) {
        this.aliases = List.of(aliases);
    }

    /** Alias names, the first one being the one written into atoms. */
    public List<String> getAliasNames() {
        return aliases;
    }

    /** The group whose alias matches, ignoring case and surrounding spaces; null if none. */
    public static HomologyGroup get(String alias) {
        if (alias == null) {
            return null;
        }
        String key = alias.trim().toLowerCase(Locale.ENGLISH);
        for (HomologyGroup group : values()) {
            if (group.aliases.contains(key)) {
                return group;
            }
        }
        return null;
    }

    /** True for groups whose members are single atoms. */
    public boolean isAtomic() {
        return this == HALOGEN || this == ANY_ATOM;
    }
}
