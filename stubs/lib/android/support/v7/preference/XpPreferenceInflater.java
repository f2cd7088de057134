package android.support.v7.preference;

/**
 * Stand-in for xpece support-preference's hook into preference-v7's (package-private) inflater: preference XML
 * tags without a package name resolve to net.xpece.android.support.preference first, then to preference-v7.
 */
public final class XpPreferenceInflater {
    private XpPreferenceInflater() {}

    public static PreferenceScreen inflateFromResource(PreferenceManager manager, int resId, PreferenceScreen root) {
        PreferenceInflater inflater = new PreferenceInflater(manager.getContext(), manager);
        String[] defaults = inflater.getDefaultPackages();
        String[] packages = new String[defaults.length + 1];
        packages[0] = "net.xpece.android.support.preference.";
        System.arraycopy(defaults, 0, packages, 1, defaults.length);
        inflater.setDefaultPackages(packages);
        PreferenceScreen screen = (PreferenceScreen) inflater.inflate(resId, root);
        screen.onAttachedToHierarchy(manager);
        return screen;
    }
}
