/*
 * Loads the ad network list from an encrypted raw resource and keeps it as a map from network name
 * to AdNetwork. The constructor reads the whole resource into memory, decrypts it with
 * CryptoUtils.aesDecrypt and hands the text to parseDatabase, which builds one AdNetwork per valid
 * line. getInstance shares one database per process and fills the fixed table of fifteen localized
 * permission labels that getPermissionLabel resolves by index.
 */
package de.ixlelia.privacyinspector.scanner.ads;

import android.content.Context;
import android.util.Log;

import de.ixlelia.privacyinspector.R;
import de.ixlelia.privacyinspector.util.CryptoUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AdDatabase {
    /**
     * Created by the first getInstance call and returned to every later call, whatever context
     * that call passes.
     */
    private static AdDatabase instance = null;
    /**
     * Index i holds the label for permission id i; the slots are filled only inside getInstance,
     * when the instance is first created.
     */
    private static final String[] permissionLabels = new String[15];
    private Map<String, AdNetwork> networks = new HashMap<String, AdNetwork>();
    public static AdDatabase getInstance(Context context) throws IOException {
        if ( instance == null ){
            instance = new AdDatabase(context);
            permissionLabels[ 0] = context.getString( R.string.read_installed_packages   );
            permissionLabels[ 1] = context.getString( R.string.use_location_information  );
            permissionLabels[ 2] = context.getString( R.string.place_phone_call           );
            permissionLabels[ 3] = context.getString( R.string.access_camera             );
            permissionLabels[ 4] = context.getString( R.string.list_accounts              );
            permissionLabels[ 5] = context.getString( R.string.read_calendar              );
            permissionLabels[ 6] = context.getString( R.string.read_contacts_and_call_logs);
            permissionLabels[ 7] = context.getString( R.string.read_browser_bookmarks     );
            permissionLabels[ 8] = context.getString( R.string.read_device_information     );
            permissionLabels[ 9] = context.getString( R.string.read_phone_number          );
            permissionLabels[10] = context.getString( R.string.read_SMS                   );
            permissionLabels[11] = context.getString( R.string.send_SMS                   );
            permissionLabels[12] = context.getString( R.string.modify_calendar            );
            permissionLabels[13] = context.getString( R.string.modify_contacts            );
            permissionLabels[14] = context.getString( R.string.use_vibrator               );
        }
        return instance;
    }

    public AdDatabase(Context context) throws IOException {
        try {
            InputStream is = context.getResources().openRawResource(R.raw.adnm);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte [] buf = new byte [1024];
            int read = 0;
            // Copies the stream in 1024-byte chunks until read returns -1, so bo ends up holding
            // the whole resource.
            while ((read = is.read(buf)) != -1) {
                bo.write(buf, 0, read);
            }
            is.close();
            bo.close();
            byte[] key = "PLACEHOLDER_KEY_".getBytes();
            byte[] decryptedBytes = CryptoUtils.aesDecrypt(key, bo.toByteArray());
            // The decrypted bytes become text using the platform default charset.
            parseDatabase(new String(decryptedBytes));
        } catch (CryptoUtils.CryptoException e) {
            throw new IOException(e);
        }
    }

    // Each line reads "name#id,id,...#signature"; lines with fewer parts are skipped
    private void parseDatabase(String db) throws IOException {
        StringReader sr = new StringReader(db);
        BufferedReader br = new BufferedReader(sr);
        String l;
        while ((l = br.readLine()) != null ){
            String[] parts = l.split("#");
            // split drops trailing empty strings, so a line such as "name#1#" yields two parts and
            // is skipped.
            if(parts.length<3) continue;
            String[] rawids = parts[1].split(",");
            List<Integer> ids = new LinkedList<Integer>();
            for(int i=0; i<rawids.length; ++i){
                try{
                    // Ids that are not integers are dropped silently, so "name#1,x,3#sig" gives
                    // the ids [1, 3].
                    ids.add(Integer.parseInt(rawids[i]));
                } catch(NumberFormatException e) { }
            }
            int[] idsa = new int[ids.size()];
            for(int i=0; i<ids.size(); i++){
                idsa[i] = ids.get(i);
            }
            Log.d("ADINFO", parts[0]);
            // A later line with the same name replaces the earlier network; any parts after the
            // third are ignored.
            networks.put(parts[0], new AdNetwork(parts[0], idsa, parts[2]));
        }
    }
    public AdNetwork getNetwork(String name) {
        return networks.get(name);
    }
    /**
     * id must lie between 0 and 14, or the array access throws ArrayIndexOutOfBoundsException.
     */
    public String getPermissionLabel(int id) {
        return permissionLabels[id];
    }

    public Collection<AdNetwork> getAllNetworks() {
        return networks.values();
    }
}
