/*
 * Stand-in for the SMS billing service (the phone-billing SDK): the device and carrier facts that
 * the SMS mall puts into its billing text. It is not the SDK and bills nothing. It declares only
 * the members SmsMallMenu and GameContext call; every string is empty, and getSmsMode() is 0, so
 * the mall builds the SMS text itself and hands it to SmsSender (which answers unpaid).
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class DeviceInfo
{
    public DeviceInfo(MIDlet midlet)
    {
    }

    /**
     * 0: the caller builds the SMS text from the getters below.
     */
    public static int getSmsMode()
    {
        return 0;
    }

    /**
     * Entry 0 is the text prefix and entry 1 the destination number.
     */
    public static String[] getChannel(int group)
    {
        return new String[] {"", ""};
    }

    public static String[] getModel()
    {
        return new String[] {"", ""};
    }

    public static String getPlatform()
    {
        return "";
    }

    public static String getVersion()
    {
        return "";
    }

    public static String getLocale()
    {
        return "";
    }

    public static String getCarrier()
    {
        return "";
    }

    public static String getUserId()
    {
        return "";
    }

    /**
     * The catalog used in SMS mode 1 (never chosen here): entry 0 is the text and entry 1 the
     * destination number.
     */
    public String[] getCodes(int id, int shortCode)
    {
        return new String[] {"", ""};
    }
}
