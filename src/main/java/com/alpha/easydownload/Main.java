/*
 * Lists Service1's download tasks and lets the user resume, pause or add them. onCreate registers
 * for the service's local broadcasts, starts Service1 so it keeps running after this activity
 * unbinds, and then binds to it. Only when the binder arrives does it add the launch intent's URL
 * and fill the list, because both need service.dm. Later broadcasts close the activity, patch one
 * task's percent in place, or reload the whole list.
 */
package com.alpha.easydownload;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.golshadi.majid.report.ReportStructure;

import java.util.ArrayList;

/**
 * The downloads list. It starts and binds Service1, adds the URL of a VIEW intent (sent by Search's
 * Download) as a task of the service's download manager, and follows the service's broadcasts.
 */
public class Main extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; refresh checks for
     * null, while addDownload and onItemClick assume a bound service.
     */
    Service1 service;
    ListView listView;
    TaskAdapter taskAdapter;
    /**
     * Owned by taskAdapter as its backing list, so refresh clears and refills it instead of
     * replacing it.
     */
    ArrayList<ReportStructure> tasks = new ArrayList<>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Service1.MyLocalBinder localBinder = (Service1.MyLocalBinder) binder;
            service = localBinder.getService();
            localBinder.resetNotification();
            // Uses the intent that launched the activity; a launcher start has no VIEW action, so
            // nothing is added.
            addDownload(getIntent());
            refresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(Service1.EXIT, false)) {
                finish();
            } else if (intent.getBooleanExtra(Service1.PROGRESSCHANGE, false)) {
                // Only the percent changes, so the row is redrawn from memory without asking the
                // service for the list again.
                setPercent(intent.getLongExtra("taskId", 0), intent.getDoubleExtra("percent", 0));
            } else if (intent.getBooleanExtra(Service1.REFRESHDOWNLOADS, false)) {
                refresh();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        listView = findViewById(R.id.list_view);
        taskAdapter = new TaskAdapter(this, tasks);
        listView.setAdapter(taskAdapter);
        listView.setOnItemClickListener(this);
        findViewById(R.id.butNew).setOnClickListener(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(Service1.NOTIFICATION));
        Intent intent = new Intent(this, Service1.class);
        startService(intent);
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * The task is named after the decoded last path segment: ".../My%20Song.mp3" -> "My Song.mp3".
     */
    void addDownload(Intent intent) {
        Uri uri = intent.getData();
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || uri == null) return;
        // addTask returns the id that startDownload needs; getLastPathSegment gives the decoded
        // name and is null for a URL with no path.
        int id = service.dm.addTask(uri.getLastPathSegment(), uri.toString());
        service.dm.startDownload(id);
    }

    void refresh() {
        if (service == null) return;
        tasks.clear();
        tasks.addAll(service.dm.taskList());
        taskAdapter.notifyDataSetChanged();
    }

    /**
     * Matched by id, not position, because the broadcast carries only the id; an unknown id
     * changes nothing but still redraws.
     */
    void setPercent(long taskId, double percent) {
        for (ReportStructure task : tasks) {
            if (task.id == taskId) task.percent = percent;
        }
        taskAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ReportStructure task = tasks.get(position);
        // States 0, 1 and 3, the resumable ones in RulesTest, start the download again; a tap on a
        // task in any other state calls pauseDownload.
        if (Util.canResume(task)) service.dm.startDownload(task.id);
        else service.dm.pauseDownload(task.id);
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, Search.class));
    }

    /**
     * Passing resource 0 to ArrayAdapter works only because getView inflates download_item itself,
     * reusing convertView when the ListView supplies one.
     */
    public class TaskAdapter extends ArrayAdapter<ReportStructure> {

        public TaskAdapter(Context context, ArrayList<ReportStructure> tasks) {
            super(context, 0, tasks);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The percent label truncates the double, so 99.9 shows as 99%, and the size uses SI
            // units, so 1000 bytes shows as 1.0 kB.
            ReportStructure task = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.download_item, parent, false);
            }
            ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(Util.getIcon(task.name));
            ((TextView) convertView.findViewById(R.id.tvName)).setText(task.name);
            ((TextView) convertView.findViewById(R.id.tvSize)).setText(Util.convertByteCount(task.fileSize, true));
            ((TextView) convertView.findViewById(R.id.tvPercent)).setText((int) task.percent + "%");
            ((ImageView) convertView.findViewById(R.id.status)).setImageResource(Util.getStatusIcon(task));
            return convertView;
        }
    }
}
