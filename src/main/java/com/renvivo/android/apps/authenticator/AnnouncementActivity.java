/*
 * Shows a list of announcements fetched through a web call and opens a detail screen for the one
 * tapped. onCreate applies the saved theme, reads the token from the launching intent and wires
 * the list click. It then calls loadAnnouncements, whose handler splits the reply into records and
 * installs a CustomAdapter. The click listener and the adapter both read the shared announcements
 * array, where each record is fields joined by "~:~" and field 0 is passed on as the announcement
 * id.
 */
package com.renvivo.android.apps.authenticator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvivo.android.apps.authenticator.Common.Constant;
import com.renvivo.android.apps.authenticator.connectivity.CallWebServiceAsyncTask;
import com.renvivo.android.apps.authenticator2.R;

/**
 * Activity listing the announcements fetched from the web service.
 *
 */
public class AnnouncementActivity extends Activity {

    public CustomAdapter adapter;
    public ListView listView;

    /**
     * Token from the "2FA_Token" intent extra, passed as the web call's argument; it stays null if
     * the extra is absent.
     */
    public String authToken;

    /**
     * Records from the last reply, in list order; null until a reply is handled, so a tap before
     * then throws inside the listener's try block and is only printed.
     */
    public String[] announcements;

    public CallWebServiceAsyncTask webTask;

    /**
     * Starts the "getAttentionList" call; when its message arrives the handler reads webTask's
     * result and splits it on "~#~", so "a~#~b" gives two records, then replaces the adapter. Any
     * failure, such as a missing result, is caught and printed, and the list keeps its old
     * contents.
     */
    public final void loadAnnouncements() {
        Handler webHandler = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                try {
                    announcements =  (webTask.resultObject.retObj.toString().split("~#~"));
                    adapter = new CustomAdapter(announcements, AnnouncementActivity.this);
                    listView.setAdapter(adapter);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        webTask = new CallWebServiceAsyncTask("getAttentionList", this, webHandler,true, authToken);
        webTask.execute(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        // The "Theme" preference value 1, also the default when unset, selects AuthenticatorTheme
        // and any other value the light style; it is set before super.onCreate and setContentView
        // so the layout is inflated with it.
        SharedPreferences sp_theme = getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
        int iTheme = sp_theme.getInt("Theme", 1);

        if (iTheme == 1)
            this.setTheme(R.style.AuthenticatorTheme);
        else
            this.setTheme(R.style.AuthenticatorThemeLight);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement );

        getActionBar().setDisplayHomeAsUpEnabled(true);

       authToken = getIntent().getStringExtra("2FA_Token");

        listView = findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    // The row position indexes the announcements array directly, which matches the
                    // adapter built from the same array.
                    String[] detail = (announcements[position].split("~:~"));

                    Intent intent = new Intent(AnnouncementActivity.this, AnnouncementDetailActivity.class);
                    intent.putExtra("AnnId", detail[0]);
                    startActivity(intent);
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });

      loadAnnouncements();
    }

    public class CustomAdapter extends ArrayAdapter<String> {

        public String[] items;
        public Context context;

        public CustomAdapter(String[] items, Context context) {
            super(context, R.layout.announce_item_list, items);
            this.items = items;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final String item = items[position];
            ViewHolder viewHolder;

            // Views are inflated and looked up only for a new row; a recycled row gets its holder
            // back from the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.announce_item_list, parent, false);

                viewHolder.titleView = convertView.findViewById(R.id.title);
                viewHolder.dateView = convertView.findViewById(R.id.date);
                viewHolder.timeView = convertView.findViewById(R.id.time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // For a record "id~:~title~:~date time", field 1 becomes the title and field 2 is
            // split on spaces, its first two pieces filling the date and time views. A record with
            // fewer fields or no space throws, the exception is printed, and a recycled row keeps
            // its earlier text.
            try {
                String[] detail = (item.split("~:~"));
                viewHolder.titleView.setText(detail[1]);

                String[] dt = (detail[2].split(" "));
                viewHolder.dateView.setText(dt[0]);
                viewHolder.timeView.setText(dt[1]);

            } catch (Exception ex){
                ex.printStackTrace();
            }
            return convertView;
        }

        public class ViewHolder {
            public TextView titleView;
            public TextView timeView;
            public TextView dateView;
        }
    }
}
