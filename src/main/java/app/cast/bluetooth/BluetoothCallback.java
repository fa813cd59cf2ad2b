/*
 * Listener that BluetoothProfileManager and its receiver notify about bonding, power, adapter
 * connection and A2DP changes.
 */
package app.cast.bluetooth;

public interface BluetoothCallback
{
    void onA2dpStateChanged(final boolean connected);
    
    void onBondResult(final boolean successful);
    
    void onConnectionChanged(final boolean connected);
    
    void onPowerChanged(final boolean powerOn);
}
