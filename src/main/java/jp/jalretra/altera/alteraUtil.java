/*
 * Checks the device model string for an exact match or a prefix match.
 */
package jp.jalretra.altera;

import android.os.Build;

class alteraUtil {
    public static boolean isModelNameEquals(String model_name){
        return Build.MODEL.equals(model_name);
    }
    public static boolean isModelNameStartWith(String model_head_name){
        // The length check keeps substring from going past the end of a shorter model name.
        if(Build.MODEL.length() >= model_head_name.length()){
            return Build.MODEL.substring(0,model_head_name.length()).equals(model_head_name);
        }
        return false;
    }
}
