/*
 * One ad network entry: its name, permission ids that index AdDatabase labels, and its detection
 * signature.
 */
package de.ixlelia.privacyinspector.scanner.ads;

public class AdNetwork {
    public final String name;
    public final int[] permissionIds;
    public final String signature;
    AdNetwork(String name, int[] ids, String sign){
        this.name = name;
        this.permissionIds = ids;
        this.signature = sign;
    }
}
