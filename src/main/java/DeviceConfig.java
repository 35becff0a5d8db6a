import javax.microedition.lcdui.Canvas;

final public class DeviceConfig {
    
    static int lastState=-1;
    
    static String localeLanguage;
    static boolean platformDetected = false;
    
    static boolean useCommands = false;

    //  Screen size
    static int screenWidth=0;
    static int screenHeight=0;

    //  Key codes
    static int keyUp=2;
    static int keyFire=5;
    static int keyRight=6;
    static int keyLeft=1;
    static int keySoftLeft=9;
    static int keySoftRight=10;
    static int keyDown=8;

    /**
     * Stores the canvas size and returns true only when a platform string exists.
     */
    final static boolean initScreen(Canvas display) {

        boolean res = false;
        String platform = System.getProperty("microedition.platform");
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        if(platform != null) {
                
                System.err.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! 2 ");
                
                // remap the keys once a platform string is present
                keyUp = -3;
                keyFire = -4;
                keyRight = -2;
                keyLeft = -1;
                keySoftLeft = -6; 
                keySoftRight = -7;
                keyDown = -5;
                
            res = platformDetected = true;
        }
        
        return res;
    }
    
    // Get the Locale of the phone for localization
    final static boolean initLocale() {
        // Only the first two letters are kept, lowercased. For example, "de-DE" gives "de".
        String locale = System.getProperty("microedition.locale");
        boolean defTo = false;
        
        // Check to see we got a valid string
        if(locale == null || locale.length() < 2) {
            // If not default to en locale
            locale = "en";
            defTo = true;
        } else {
            // Otherwise, get the first 2 letters 
            // for the general locale such as en or de
            locale = locale.substring(0, 2);
        }

        // finally lowercase it and save for initStrings
        localeLanguage = locale.toLowerCase();

        // Return if we defaulted
        return !defTo;
    }
}
