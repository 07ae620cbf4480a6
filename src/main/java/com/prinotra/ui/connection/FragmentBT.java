/*
 * Lists bonded classic Bluetooth devices, runs discovery to add unbonded ones, and connects to the
 * device the user taps. initPairedDeviceList fills the adapter from the bonded set with the saved
 * device first and the scan label last. Tapping the label rebuilds that list and calls
 * doDiscovery, whose results arrive through mReceiver, registered in onCreate and unregistered in
 * onDestroy. A tapped device is saved in default shared preferences under the same keys
 * FragmentBLE uses and passed alone to the hosting DeviceListActivity's connect.
 */
package com.prinotra.ui.connection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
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

import java.util.Set;

@SuppressLint("ValidFragment")
public class FragmentBT extends Fragment implements AdapterView.OnItemClickListener {
    private Context mContext;
    private LayoutInflater mInflater;
    private BluetoothAdapter mBtAdapter;

    private DeviceAdapter mDeviceAdapter;
    private ListView mDevicesListView;

    private String mConnectedDeviceAddress, mConnectedDeviceName;

    @Override
    public void onAttach(Activity activity) {
        // Set before super.onAttach because onCreate uses it for the inflater and receiver
        // registration.
        mContext = activity.getApplicationContext();
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInflater = LayoutInflater.from(mContext);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Registered on the application context in onCreate, so discovery results keep arriving
        // across view recreation until onDestroy.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(mReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws when the receiver is not registered; the exception is only
        // logged.
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_view_device, null);

        // getView inflates its own row layout, so this resource is not used to draw rows.
        mDeviceAdapter = new DeviceAdapter(mContext, R.layout.list_view_device);
        mDevicesListView = (ListView) v.findViewById(R.id.paired_devices);
        mDevicesListView.setAdapter(mDeviceAdapter);
        mDevicesListView.setOnItemClickListener(this);

        initPairedDeviceList();

        return v;
    }

    /**
     * When the view is shown and now visible to the user, calls onTerminate on the application
     * object, reloads the saved device and redraws the highlight.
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
        // Ends any running discovery before the tap is handled.
        mBtAdapter.cancelDiscovery();

        String name = null;
        String address = null;

        RelativeLayout rl = (RelativeLayout) v;

        // Name and address come from the row's text views by id; a CheckBox is a TextView
        // subclass, so the cast holds for it too.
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

        if (name.equals(getResources().getText(R.string.button_scan).toString())) {
            if (!BTConnection.isEnableBluetooth()) {
                startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } else {
                // initPairedDeviceList ends with the scan label; it is removed here and
                // doDiscovery adds it back, so exactly one label remains. Example: [A, Scan]
                // becomes [A], then [A, Scan] once discovery starts.
                initPairedDeviceList();
                mDeviceAdapter.remove(getString(R.string.button_scan));
                doDiscovery();
            }
        } else {
            // commit writes each value before continuing, so the choice is stored before connect
            // runs.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("extra_device_address", address).commit();
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("extra_device_name", name).commit();
            mConnectedDeviceAddress = address;

            // Marks the stored device as classic Bluetooth; FragmentBLE writes type_bt_ble under
            // the same key.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("bluetooth_type", "type_bt_20").commit();

            // Redraw moves the yellow highlight to the tapped row; connect gets this one address
            // only.
            mDeviceAdapter.notifyDataSetChanged();
            ((DeviceListActivity) getActivity()).connect(address);
        }
    }


    /**
     * Does nothing until onCreateView has made the adapter, so callers may call it early.
     */
    public void initPairedDeviceList() {
        if (mDeviceAdapter == null)
            return;

        mDeviceAdapter.clear();

        // If there are paired devices, add each one to the ArrayAdapter
        mConnectedDeviceAddress = PreferenceManager.getDefaultSharedPreferences(mContext).getString("extra_device_address", null);
        mConnectedDeviceName = PreferenceManager.getDefaultSharedPreferences(mContext).getString("extra_device_name", null);

        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // The saved device is inserted at the top, others appended. Example: saved B,
                // bonded set iterating A, B, C: [A], then [B, A], then [B, A, C] and the scan
                // label last.
                if (device.getAddress().equals(mConnectedDeviceAddress))
                    mDeviceAdapter.insert(new DeviceModel(device.getName(), device.getAddress(), "", false), 0);
                else
                    mDeviceAdapter.add(new DeviceModel(device.getName(), device.getAddress(), "", false));
            }
        } else {
            // An empty bonded set shows the none-paired label, which onItemClick ignores.
            String noDevices = getResources().getText(R.string.none_paired).toString();
            mDeviceAdapter.add(new DeviceModel(noDevices));
        }

        mDeviceAdapter.add(new DeviceModel(getString(R.string.button_scan)));
        mDeviceAdapter.notifyDataSetChanged();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Bonded devices are already listed, so only unbonded ones are added, each once. The
                // label is removed and re-added to stay last.
                for (int i = 0; i < mDeviceAdapter.getCount(); i++)
                    if (device.getAddress().equals(mDeviceAdapter.getItem(i).address)) return;
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mDeviceAdapter.remove(getString(R.string.button_scan));
                    mDeviceAdapter.add(new DeviceModel(device.getName(), device.getAddress(), "", false));
                    mDeviceAdapter.add(new DeviceModel(getString(R.string.button_scan)));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Adds the none-found label only when the adapter holds no rows at all when
                // discovery ends.
                if (mDeviceAdapter.getCount() == 0) {
                    String noDevices = getResources().getText(R.string.none_found).toString();
                    mDeviceAdapter.add(new DeviceModel(noDevices));
                }
            }
        }
    };

    /**
     * A running discovery is cancelled first so startDiscovery begins a new round; the scan label
     * removed by onItemClick is then appended again.
     */
    private void doDiscovery() {
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        mBtAdapter.startDiscovery();

        mDeviceAdapter.add(new DeviceModel(getString(R.string.button_scan)));
    }

    /**
     * Same row shape as in FragmentBLE; here rssi is always empty and rows carry a device or a
     * label.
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
            this.check = false;
        }
    }

    /**
     * Draws DeviceModel rows itself, highlighting the saved device.
     */
    class DeviceAdapter extends ArrayAdapter<DeviceModel> implements CompoundButton.OnCheckedChangeListener {
        public DeviceAdapter(Context context, int item) {
            super(context, item);
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder objViewHolder = null;

            // A recycled row already carries its ViewHolder in its tag; only a new row is inflated
            // and looked up.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_device_info, parent, false);

                objViewHolder = new ViewHolder();
                objViewHolder.name = (TextView) convertView.findViewById(R.id.name);
                objViewHolder.address = (TextView) convertView.findViewById(R.id.address);
                objViewHolder.rssi = (TextView) convertView.findViewById(R.id.rssi);
                objViewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                convertView.setTag(objViewHolder);
            } else
                objViewHolder = (ViewHolder) convertView.getTag();

            // Refreshed on every bind because a recycled row may now stand for another position.
            objViewHolder.checkBox.setTag(Integer.valueOf(position));

            if (mConnectedDeviceAddress != null && mDeviceAdapter.getItem(position).address.equalsIgnoreCase(mConnectedDeviceAddress))
                objViewHolder.name.setTextColor(Color.YELLOW);
            else
                objViewHolder.name.setTextColor(Color.LTGRAY);

            objViewHolder.name.setText(mDeviceAdapter.getItem(position).name);
            objViewHolder.address.setText(mDeviceAdapter.getItem(position).address);
            objViewHolder.rssi.setText(mDeviceAdapter.getItem(position).rssi);

            // The checkbox is removed from the layout entirely, so rows show only name, address
            // and rssi text.
            objViewHolder.checkBox.setVisibility(View.GONE);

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
            // Stores the checkbox state into the item at the position getView tagged on it.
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
