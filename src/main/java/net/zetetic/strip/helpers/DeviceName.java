/*
 * Builds a readable device name. Before Android 7.1 (N_MR1) it uses the hardware name. On later
 * versions it tries the global "device_name" setting, then the secure "bluetooth_name" setting,
 * and falls back to the hardware name when both are null.
 */
package net.zetetic.strip.helpers;

import android.os.Build;
import android.provider.Settings;

public class DeviceName {

    public static String hardwareName(){
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        // This case-sensitive check keeps the manufacturer from appearing twice when the model
        // string already starts with it.
        if(model.startsWith(manufacturer)){
            return StringHelper.capitalizeWord(model);
        } else {
            return String.format("%s %s", StringHelper.capitalizeWord(manufacturer), StringHelper.capitalizeWord(model));
        }
    }

    public static String preferredName(){
        String deviceName;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1){
            deviceName = hardwareName();
        } else {
            deviceName = Settings.Global.getString(CodebookApplication.getInstance().getApplicationContext().getContentResolver(), "device_name");
            if(deviceName == null) {
                deviceName = Settings.Secure.getString(CodebookApplication.getInstance().getApplicationContext().getContentResolver(), "bluetooth_name");
            }
            if(deviceName == null) {
                deviceName = hardwareName();
            }
        }
        return deviceName;
    }
}
