package app.cast.bluetooth;

/**
 * Receives Bluetooth bond, power and profile results for the cast target.
 */
public interface BluetoothCallback
{
    void onA2dpStateChanged(final boolean p0);
    
    void onBondResult(final boolean p0);
    
    void onConnectionChanged(final boolean p0);
    
    void onPowerChanged(final boolean p0);
}
