/*
 * Holds the state shared by the LE scanners and keeps one scanner per process. getInstance builds
 * a MarshmallowScanner on API 23 and up, a LollipopScanner on 21 and 22, and a LegacyScanner below
 * that. The subclasses' scan callbacks and stop tasks read the flags, the main callback and the
 * listener map kept here.
 */
package com.dh.bluelock.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.dh.bluelock.callback.BlueLockPubCallBack;

import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseScanner{
    protected BluetoothAdapter adapter;
    protected Handler handler;
    protected boolean scanning;
    protected boolean locksOnly = false;
    protected BlueLockPubCallBack callback;
    /**
     * Maps each extra listener to a Boolean, and only listeners mapped to true get scan events;
     * the scan callbacks iterate it directly, so it has to be set before a scan reports.
     */
    protected ConcurrentHashMap callbackMap;

    private Context context;


    private static BaseScanner instance;

    public static BaseScanner getInstance(Context context){
        // Later calls ignore their context and return the first instance.
        if(instance!=null)return instance;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            instance = new MarshmallowScanner(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            instance = new LollipopScanner(context);
        } else {
            instance = new LegacyScanner(context);
        }
        return instance;
    }

    protected BaseScanner(Context context) {
        this.context = context;
        // initialize must run before createCallback, because the Lollipop setup reads adapter.
        // Subclass callback fields have no initializers, so the values set here, before subclass
        // fields initialize, are kept.
        initialize();
        createCallback();
    }

    protected void initialize() {
        BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = mBluetoothManager.getAdapter();
        // new Handler() binds to the calling thread's Looper, so the stop tasks run on the thread
        // that first called getInstance.
        handler = new Handler();
    }

    public abstract void startScan(int scanPeriod, boolean locksOnly);
    public abstract void setScanEnabled(boolean enabled, int scanPeriod);
    public abstract void stopScan();
    public abstract void createCallback();

    public void setCallbackMap(ConcurrentHashMap callbackMap){
        this.callbackMap = callbackMap;
    }
    public void setCallback(BlueLockPubCallBack callback){
        this.callback = callback;
    }
}
