/*
 * Builds small APK test fixtures by writing an AndroidManifest.xml into a work folder named after
 * the package, packaging it with the aapt command-line tool against the framework resources, and
 * then adding a classes.dex when one is given. build composes the manifest text, calls aapt once
 * to package and once more to add the dex, and returns the APK file. The aapt helper runs each
 * command inside the work folder and turns a non-zero exit into an IOException that carries the
 * tool's output.
 */
package de.ixlelia.privacyinspector;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test data: small APK files made by Debian's aapt from a manifest, with a classes.dex if given.
 */
public final class Apks {
    private Apks() {
    }

    /** An app with a literal label, the given permissions and activities, and dex (or none). */
    public static File build(File dir, String packageName, String label, String[] permissions,
                             String[] activities, byte[] dex) throws IOException, InterruptedException {
        // Two builds of the same package in one dir share this folder, so the second overwrites
        // the first one's manifest and dex.
        File work = new File(dir, packageName);
        work.mkdirs();
        // Package name, label, permissions and activities go into the XML without escaping, so
        // they must not contain quotes, '<' or '&'.
        StringBuilder manifest = new StringBuilder("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionName=\"2.1\">\n"
                + "<uses-sdk android:minSdkVersion=\"14\" android:targetSdkVersion=\"34\"/>\n");
        for (String permission : permissions) {
            manifest.append("<uses-permission android:name=\"").append(permission).append("\"/>\n");
        }
        manifest.append("<application android:label=\"").append(label).append("\">\n");
        for (String activity : activities) {
            manifest.append("<activity android:name=\"").append(activity).append("\"/>\n");
        }
        Files.write(new File(work, "AndroidManifest.xml").toPath(),
                manifest.append("</application>\n</manifest>\n").toString().getBytes(StandardCharsets.UTF_8));
        // The APK is written beside the work folder, not inside it, and the package call's -f lets
        // a rebuild of the same package overwrite it.
        File apk = new File(dir, packageName + ".apk");
        aapt(work, "package", "-f", "-M", "AndroidManifest.xml", "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getAbsolutePath());
        if (dex != null) {
            // aapt add stores the path as given, so it runs in the folder holding classes.dex
            Files.write(new File(work, "classes.dex").toPath(), dex);
            aapt(work, "add", apk.getAbsolutePath(), "classes.dex");
        }
        return apk;
    }

    /**
     * Prepends the tool name to args and runs the command in dir; the caller's relative paths are
     * resolved against that folder.
     */
    private static void aapt(File dir, String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = "aapt";
        System.arraycopy(args, 0, command, 1, args.length);
        // Stderr is merged into stdout and read to the end before waitFor, so the child never
        // blocks on a full pipe and any failure message holds both streams.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("aapt failed: " + output);
        }
    }
}
