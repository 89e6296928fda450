/*
 * Lists the licenses of bundled third-party libraries. onCreate reads each license text from a raw
 * resource into a string and pairs it with a title in a LicenseEntry. An ArrayAdapter subclass
 * then fills both the title and text views of each list row.
 */
package de.ixlelia.privacyinspector.activity;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.ixlelia.privacyinspector.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ThirdPartyLicenseActivity extends ListActivity {

    private static class LicenseAdapter extends ArrayAdapter<LicenseEntry> {

        public LicenseAdapter(Context context) {
            // The base adapter binds the item's toString into license_title, and getView
            // overwrites that with the real title and also fills license_text.
            super(context, R.layout.item_third_party_license, R.id.license_title);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Relies on the base class for row inflation and view recycling before setting both
            // text views.
            View itemView = super.getView(position, convertView, parent);

            LicenseEntry item = getItem(position);
            ((TextView) itemView.findViewById(R.id.license_title)).setText(item.title);
            ((TextView) itemView.findViewById(R.id.license_text)).setText(item.text);

            return itemView;
        }

    }

    private static class LicenseEntry {
        public final String title;
        public final String text;
        public LicenseEntry(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }

    private String readRawResource(int res) {
        InputStream inputStream = getResources().openRawResource(res);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            int readByte;
            // Copies the stream one byte at a time until read returns -1 at the end of the
            // resource.
            while ((readByte = inputStream.read()) != -1) {
                byteArrayOutputStream.write(readByte);
            }
            inputStream.close();
        } catch (IOException e) {
            // On a read error, the stack trace is printed and the bytes read so far are returned.
            e.printStackTrace();
        }

        // The bytes are decoded with the platform's default charset.
        return byteArrayOutputStream.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_party_license);

        LicenseAdapter adapter = new LicenseAdapter(this);

        // Rows appear in the order the entries are added here.
        adapter.add(new LicenseEntry("EventBus", readRawResource(R.raw.license_eventbus)));
        adapter.add(new LicenseEntry("Holog Graph Library", readRawResource(R.raw.license_holograph)));
        adapter.add(new LicenseEntry("Picasso", readRawResource(R.raw.license_picasso)));
        adapter.add(new LicenseEntry("ViewPagerIndicator", readRawResource(R.raw.license_viewpagerindicator)));

        setListAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
