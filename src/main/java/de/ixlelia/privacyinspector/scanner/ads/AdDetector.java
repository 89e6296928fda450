/*
 * Finds which known ad networks an installed app contains, by scanning the class names in its dex
 * code and the names of its declared activities. The constructor takes every network from
 * AdDatabase and builds one match rule per network, stored at the same index as that network.
 * detectNetworksInDex tests each class name outside the support library against the rules,
 * detectAdActivities looks for the AdMob ad activity, and detectAdNetworks returns the union of
 * both as network names.
 */
package de.ixlelia.privacyinspector.scanner.ads;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdDetector {

    private interface MatchRule {
        boolean matches(String className);
    }

    /**
     * Case-sensitive containment test on the raw class name.
     */
    private static class SubstringMatcher implements MatchRule {
        private final String needle;
        private SubstringMatcher(String substring) {
            this.needle = substring;
        }
        @Override
        public boolean matches(String className) {
            return className.contains(needle);
        }
    }

    private static class RegexMatcher implements MatchRule {
        private final Matcher matcher;
        private RegexMatcher(String regex) {
            Log.d(logTag, "Compiling " + regex );
            // One Matcher is built per rule and reset for every class name, so a single AdDetector
            // must not be used from several threads at once.
            matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher("");
        }
        @Override
        public boolean matches(String className) {
            // find() succeeds on a match anywhere in the name, and case is ignored.
            return matcher.reset(className).find();
        }
    }

    private final AdNetwork[] adNetworks;
    /**
     * Parallel to adNetworks: matchers[i] is the rule for adNetworks[i].
     */
    private final MatchRule[] matchers;

    private static String logTag = "AdAnalyser";

    public AdDetector(Context context) throws IOException {
        Collection<AdNetwork> collectedNetworks = AdDatabase.getInstance(context).getAllNetworks();
        adNetworks = collectedNetworks.toArray(new AdNetwork[collectedNetworks.size()]);

        matchers = new MatchRule[this.adNetworks.length];

        // Signatures starting with "!" are regular expressions, all others are plain substrings
        for (int i=0; i < adNetworks.length; ++i){
            if(this.adNetworks[i].signature.startsWith("!")){
                // Drops the "!" marker, so the signature "!foo.*bar" is compiled as the pattern
                // "foo.*bar".
                String regex = this.adNetworks[i].signature.substring(1);
                matchers[i] = new RegexMatcher(regex);
            } else {
                matchers[i] = new SubstringMatcher(adNetworks[i].signature);
            }
        }
    }

    private boolean isSupportLibrary(String classPath) {
        // Class names here are dex type descriptors, prefixed with L and slash-separated, so every
        // type under the android.support packages is skipped.
        return classPath.startsWith("Landroid/support/");
    }

    private Set<String> detectNetworksInDex(PackageInfo info) {
        Set<String> networks = new HashSet<String>();

        // Once a network has matched, its rule is no longer tested and its name is added only
        // once.
        final boolean[] handledNetworks = new boolean[adNetworks.length];
        Arrays.fill(handledNetworks, false);

        try {
            final File apkFile = new File(info.applicationInfo.sourceDir);

            final DexBackedDexFile dexFile = DexFileFactory.loadDexFile(apkFile, Build.VERSION_CODES.HONEYCOMB_MR2);

            // The number of types is only available through the dex file's private field
            final Field typeCountField = DexBackedDexFile.class.getDeclaredField("typeCount");
            typeCountField.setAccessible(true);
            // typeCount bounds the loop below, so getType is called for each index from 0 to
            // typeCount minus 1.
            final int typeCount = typeCountField.getInt(dexFile);

            for (int i=0; i < typeCount; ++i) {
                String className = dexFile.getType(i);
                if (isSupportLibrary(className))
                    continue;

                /*
                 *  Match against all detection rules, each network is reported only once
                 */
                for (int j=0; j<adNetworks.length; ++j) {
                    if ( (!handledNetworks[j]) && (matchers[j].matches(className))) {
                        networks.add(adNetworks[j].name);
                        handledNetworks[j] = true;
                    }
                }
            }
        } catch (Exception ex2) {
            // Any failure, whether reading the APK or the reflective field access, is only logged;
            // networks found before it are still returned.
            Log.w(logTag, "Cannot read the code of " + info.packageName, ex2);
        }

        return networks;
    }

    private Set<String> detectAdActivities(PackageInfo packageInfo) {
        Set<String> activities = new HashSet<String>();
        if (packageInfo.activities != null) {
            for (ActivityInfo info : packageInfo.activities) {
                // String.matches requires the whole name to match, so
                // "com.google.android.gms.ads.AdActivity" qualifies, while a name with text after
                // AdActivity does not.
                if (info.name.matches(".*google.*\\.ads\\..*AdActivity")) {
                    if (!activities.contains("Admob")) {
                        activities.add("Admob");
                    }
                }
            }
        }
        return activities;
    }

    public Set<String> detectAdNetworks(PackageInfo packageInfo) {
        /*
         * Collect the names of the detected ad network libraries into a set and
         * return it.
         */
        Set<String> networks = new HashSet<String>();
        for (String network : detectNetworksInDex(packageInfo))
            networks.add(network);
        for (String network : detectAdActivities(packageInfo))
            if (!networks.contains(network)) // prevent duplicates
                networks.add(network);
        return networks;
    }
}
