/*
 * Lists Bluetooth Low Energy devices found by a timed scan and connects to the device the user
 * taps. onCreateView builds the adapter and calls initDeviceList, which resets the list to the
 * scan label and starts scanLeDevice. Scan results are posted through mHandler, so addDevice
 * updates the adapter on the thread that ran onCreate. The last chosen address and name are kept
 * in default shared preferences and reread whenever the list is rebuilt or the page becomes
 * visible, so getView can highlight that row. Tapping a device saves it, marks it checked and
 * hands the addresses of every checked row to the hosting DeviceListActivity.
 */
package com.prinotra.ui.connection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinotra.mtask.R;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class FragmentBLE extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Length of one scan in milliseconds; scanLeDevice schedules the stop this long after
     * starting.
     */
    private static final long SCAN_PERIOD = 5000;

    private Context mContext;
    private LayoutInflater mInflater;
    private BluetoothAdapter mBtAdapter;

    /**
     * Devices seen since the last reset, newest first; addDevice checks it by address to drop
     * repeated scan results.
     */
    List<BluetoothDevice> deviceList;
    private DeviceAdapter mDeviceAdapter;
    private ListView mDevicesListView;

    /**
     * Created in onCreate; carries scan results to addDevice and the timed scan stop, which is
     * posted with mLeScanCallback as its token so it can be cancelled.
     */
    private Handler mHandler;
    /**
     * Address and name of the last chosen device, from preference keys extra_device_address and
     * extra_device_name; null until a device has been saved.
     */
    private String mConnectedDeviceAddress, mConnectedDeviceName;

    @Override
    public void onAttach(Activity activity) {
        // Set before super.onAttach because onCreate builds the inflater from it; the application
        // context outlives the activity.
        mContext = activity.getApplicationContext();
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInflater = LayoutInflater.from(mContext);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Ends any scan started by scanLeDevice, so no more results are posted while the fragment
        // is stopped.
        mBtAdapter.stopLeScan(mLeScanCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_view_device, null);

        // The list and adapter are rebuilt with each view, so a recreated view starts empty until
        // initDeviceList adds the label and scans.
        deviceList = new ArrayList<BluetoothDevice>();
        // getView inflates its own row layout, so the resource passed here is not used to draw
        // rows.
        mDeviceAdapter = new DeviceAdapter(mContext, R.layout.list_view_device);
        mDevicesListView = (ListView) v.findViewById(R.id.paired_devices);
        mDevicesListView.setAdapter(mDeviceAdapter);
        mDevicesListView.setOnItemClickListener(this);

        initDeviceList();

        return v;
    }

    /**
     * When the view is shown and now visible to the user, calls onTerminate on the application
     * object, reloads the saved device and redraws so the highlight matches the stored choice.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisible() && isVisibleToUser) {
            ((ApplicationROBOTIS) mContext).onTerminate();

            mConnectedDeviceAddress = PreferenceManager.getDefaultSharedPreferences(mContext).getString("extra_device_address", null);
            mConnectedDeviceName = PreferenceManager.getDefaultSharedPreferences(mContext).getString("extra_device_name", null);

            mDeviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // No more scan results are added once a row is tapped; a new scan starts only from the
        // scan label.
        mBtAdapter.stopLeScan(mLeScanCallback);

        String name = null;
        String address = null;

        RelativeLayout rl = (RelativeLayout) v;

        // Name and address are read back from the tapped row's text views by id; a CheckBox is a
        // TextView subclass, so the cast holds for it too.
        for (int i = 0; i < rl.getChildCount(); i++) {
            TextView textView = (TextView) rl.getChildAt(i);

            if (R.id.name == textView.getId())
                name = textView.getText().toString();
            else if (R.id.address == textView.getId())
                address = textView.getText().toString();
            else if (R.id.rssi == textView.getId()) ;
        }

        ((RelativeLayout) v).getChildAt(0).getId();

        // The none-paired label is not a device, so tapping it does nothing.
        if (name.equals(getResources().getText(R.string.none_paired).toString()))
            return;

        // The scan label either asks the system to turn Bluetooth on or, when it is on, clears the
        // list and scans again.
        if (name.equals(getResources().getText(R.string.button_scan).toString())) {
            if (!BTConnection.isEnableBluetooth()) {
                startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } else {
                initDeviceList();
            }
        } else {
            // commit writes each value before the next step, so the choice is stored before
            // connect runs.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("extra_device_address", address).commit();
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("extra_device_name", name).commit();
            mConnectedDeviceAddress = address;

            // Marks the stored device as BLE; FragmentBT writes type_bt_20 under the same key.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("bluetooth_type", "type_bt_ble").commit();

            mDeviceAdapter.getItem(position).check = true;
            mDeviceAdapter.notifyDataSetChanged();

            ArrayList<String> list = new ArrayList<String>();

            // The selected device goes first in the list of addresses to connect
            for (int i = 0; i < mDeviceAdapter.getCount(); i++) {
                // Only checked rows are collected, the tapped one first. Example: rows A and B
                // checked, B tapped: B matches mConnectedDeviceAddress and goes to index 0, giving
                // [B, A].
                if (mDeviceAdapter.getItem(i).check) {
                    if (mConnectedDeviceAddress.equalsIgnoreCase(mDeviceAdapter.getItem(i).address))
                        list.add(0, mDeviceAdapter.getItem(i).address);
                    else
                        list.add(mDeviceAdapter.getItem(i).address);
                }
            }

            String[] addresses = new String[list.size()];
            list.toArray(addresses);

            ((DeviceListActivity) getActivity()).connect(addresses);

            // One second later every row's check is cleared, so the next tap starts from a single
            // selection.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mDeviceAdapter.getCount(); i++)
                        mDeviceAdapter.getItem(i).check = false;

                    mDeviceAdapter.notifyDataSetChanged();
                }
            }, 1000);
        }
    }

    /**
     * Resets the list to just the scan label, reloads the saved device so addDevice can place it
     * first, then starts a fresh timed scan.
     */
    private void initDeviceList() {
        deviceList.clear();

        mConnectedDeviceAddress = PreferenceManager.getDefaultSharedPreferences(mContext).getString("extra_device_address", null);
        mConnectedDeviceName = PreferenceManager.getDefaultSharedPreferences(mContext).getString("extra_device_name", null);

        mDeviceAdapter.clear();
        mDeviceAdapter.add(new DeviceModel(getString(R.string.button_scan)));

        scanLeDevice(true);
    }

    /**
     * The same device may be reported many times; addDevice drops repeats. The scan record is not
     * used.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    addDevice(device, rssi);
                }
            });
        }
    };

    /**
     * Any running scan is stopped first, with its delayed stop, so a rescan runs its full period.
     */
    private void scanLeDevice(final boolean enable) {
        mBtAdapter.stopLeScan(mLeScanCallback);
        // Only the timed stop is posted with this token, so only it is removed; results already
        // posted carry no token and still run.
        mHandler.removeCallbacksAndMessages(mLeScanCallback);

        if (enable) {
            // Scheduled on the uptime clock the Handler uses. Example: started at uptime 20000 ms,
            // the scan stops at 25000 ms unless a rescan cancels this first.
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    mBtAdapter.stopLeScan(mLeScanCallback);
                }
            }, mLeScanCallback, SystemClock.uptimeMillis() + SCAN_PERIOD);

            mBtAdapter.startLeScan(mLeScanCallback);
        }
    }

    private void addDevice(BluetoothDevice device, int rssi) {
        // Results posted after the view is gone are dropped.
        if (getView() == null)
            return;

        boolean deviceFound = false;

        for (BluetoothDevice listDev : deviceList) {
            if (listDev.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }

        if (deviceFound == false) {
            deviceList.add(0, device);

            // The scan label is taken out and re-added after the new row so it always stays last.
            mDeviceAdapter.remove(getString(R.string.button_scan));

            // The saved device goes to the top, others before the label. Example: [X, Scan] and
            // saved device Y found: remove gives [X], insert gives [Y, X], then [Y, X, Scan].
            if (device.getAddress().equals(mConnectedDeviceAddress))
                mDeviceAdapter.insert(new DeviceModel(device.getName(), device.getAddress(), Integer.toString(rssi), false), 0);
            else
                mDeviceAdapter.add(new DeviceModel(device.getName(), device.getAddress(), Integer.toString(rssi), false));

            mDeviceAdapter.add(new DeviceModel(getString(R.string.button_scan)));
            mDeviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One list row, either a device or a label; check marks the rows whose addresses onItemClick
     * passes to connect.
     */
    public class DeviceModel {
        String name;
        String address;
        String rssi;
        boolean check;

        DeviceModel(String name, String address, String rssi, boolean check) {
            this.name = name;
            this.address = address;
            this.rssi = rssi;
            this.check = check;
        }

        /**
         * Label rows get empty address and rssi, so getView's address comparison has a non-null
         * string to work on.
         */
        DeviceModel(String labelOnly) {
            this.name = labelOnly;
            this.address = "";
            this.rssi = "";
            check = false;
        }

    }

    /**
     * Draws DeviceModel rows itself and keeps each item's check in step with its row checkbox.
     */
    class DeviceAdapter extends ArrayAdapter<DeviceModel> implements CompoundButton.OnCheckedChangeListener {
        public DeviceAdapter(Context context, int item) {
            super(context, item);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder objViewHolder = null;

            // A recycled row already carries its ViewHolder in its tag; only a new row is
            // inflated, looked up and given the listener.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_device_info, parent, false);

                objViewHolder = new ViewHolder();
                objViewHolder.name = (TextView) convertView.findViewById(R.id.name);
                objViewHolder.address = (TextView) convertView.findViewById(R.id.address);
                objViewHolder.rssi = (TextView) convertView.findViewById(R.id.rssi);
                objViewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                objViewHolder.checkBox.setOnCheckedChangeListener(this);

                convertView.setTag(objViewHolder);
            } else
                objViewHolder = (ViewHolder) convertView.getTag();

            // Refreshed on every bind because a recycled checkbox may now stand for another row;
            // onCheckedChanged reads it.
            objViewHolder.checkBox.setTag(Integer.valueOf(position));

            if (mConnectedDeviceAddress != null && mDeviceAdapter.getItem(position).address.equalsIgnoreCase(mConnectedDeviceAddress))
                objViewHolder.name.setTextColor(Color.YELLOW);
            else
                objViewHolder.name.setTextColor(Color.LTGRAY);

            objViewHolder.name.setText(mDeviceAdapter.getItem(position).name);
            objViewHolder.address.setText(mDeviceAdapter.getItem(position).address);
            objViewHolder.rssi.setText(mDeviceAdapter.getItem(position).rssi);

            // The checkbox stays in the layout but is shrunk to one pixel and hidden, so it can be
            // neither seen nor tapped.
            objViewHolder.checkBox.setWidth(1);
            objViewHolder.checkBox.setHeight(1);
            objViewHolder.checkBox.setVisibility(View.INVISIBLE);

            // This fires onCheckedChanged, which writes the same value back to the item at the tag
            // just set.
            objViewHolder.checkBox.setChecked(mDeviceAdapter.getItem(position).check);

            return convertView;
        }

        /**
         * Removes every row whose name matches ignoring case; walking backwards keeps removals
         * from shifting rows still to be checked.
         */
        public void remove(String string) {
            for (int i = mDeviceAdapter.getCount() - 1; i >= 0; i--) {
                if (string.equalsIgnoreCase(mDeviceAdapter.getItem(i).name)) {
                    mDeviceAdapter.remove(mDeviceAdapter.getItem(i));
                }
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Position comes from the tag getView set on this checkbox.
            int position = (Integer) buttonView.getTag();
            mDeviceAdapter.getItem(position).check = isChecked;
        }
    }

    protected class ViewHolder {
        public TextView name;
        public TextView address;
        public TextView rssi;
        public CheckBox checkBox;
    }

}
